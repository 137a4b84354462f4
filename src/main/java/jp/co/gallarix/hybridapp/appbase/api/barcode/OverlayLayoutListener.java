/*
 * Marks the given barcode overlay as dirty whenever the listened view is laid out again, whatever
 * its old and new bounds are.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.View;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final Barcode.OverlayView overlay;

    public OverlayLayoutListener(Barcode.OverlayView overlayView) {
        this.overlay = overlayView;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.overlay.dirty = true;
    }
}

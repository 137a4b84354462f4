/*
 * Forwards every touch event on a view to an optional scale detector and an optional gesture
 * detector, and reports the event as consumed when either of them handled it; a null detector is
 * skipped.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public GestureTouchListener(final ScaleGestureDetector scaleDetector, final GestureDetector gestureDetector) {
        this.scaleDetector = scaleDetector;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Calling performClick on release keeps click handling and accessibility click events
        // working while this listener consumes touches.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        // Both detectors see each event before the results are combined, so one consuming it does
        // not keep it from the other.
        boolean scaleHandled = false;
        if ((this.scaleDetector != null) && (this.scaleDetector.onTouchEvent(event))) {
            scaleHandled = true;
        }
        boolean gestureHandled = false;
        if ((this.gestureDetector != null) && (this.gestureDetector.onTouchEvent(event))) {
            gestureHandled = true;
        }
        return scaleHandled | gestureHandled;
    }
}

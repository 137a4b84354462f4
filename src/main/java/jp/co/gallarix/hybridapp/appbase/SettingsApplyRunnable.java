/*
 * Applies display settings captured at construction to the web view and activity when run: text
 * zoom, system bar style for the URL, screen orientation, then the keep-screen-on flag.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.device.KeepScreenOnRunnable;

public final class SettingsApplyRunnable implements Runnable {
    public final BaseActivity activity;
    public final boolean keepScreenOn;
    public final int orientation;
    public final Integer textZoom;
    public final String url;
    public final WebView view;

    @Override
    public final void run() {
        Integer zoom = this.textZoom;
        // A null zoom leaves the web view's current text zoom unchanged.
        if (zoom != null) {
            this.view.getSettings().setTextZoom(zoom.intValue());
        }
        BaseActivity baseActivity = this.activity;
        baseActivity.applySystemBarStyle(this.url);
        baseActivity.setRequestedOrientation(this.orientation);
        // runOnUiThread runs this at once when already on the UI thread; otherwise it is queued
        // there.
        baseActivity.runOnUiThread(new KeepScreenOnRunnable(baseActivity, this.keepScreenOn, 1));
    }

    public SettingsApplyRunnable(Integer textZoom, WebView view, BaseActivity activity, String url, int orientation, boolean keepScreenOn) {
        this.textZoom = textZoom;
        this.view = view;
        this.activity = activity;
        this.url = url;
        this.orientation = orientation;
        this.keepScreenOn = keepScreenOn;
    }
}

package jp.co.gallarix.hybridapp.appbase;

import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.device.KeepScreenOnRunnable;

public final class SettingsApplyRunnable implements Runnable {
    public final BaseActivity activity;
    public final boolean flag;
    public final int orientation;
    public final Integer textZoom;
    public final String url;
    public final WebView view;

    @Override
    public final void run() {
        int requestCode = ContentsWebViewClient23.requestCode;
        Integer num = this.textZoom;
        // A null textZoom keeps the current zoom. The remaining settings are always applied.
        if (num != null) {
            this.view.getSettings().setTextZoom(num.intValue());
        }
        BaseActivity baseActivity = this.activity;
        baseActivity.applySystemBarStyle(this.url);
        baseActivity.setRequestedOrientation(this.orientation);
        // runOnUiThread runs KeepScreenOnRunnable at once when already on the UI thread, and posts
        // it otherwise.
        baseActivity.runOnUiThread(new KeepScreenOnRunnable(baseActivity, this.flag, 1));
    }

    public SettingsApplyRunnable(Integer num, WebView webView, BaseActivity baseActivity, String str, int i, boolean z) {
        this.textZoom = num;
        this.view = webView;
        this.activity = baseActivity;
        this.url = str;
        this.orientation = i;
        this.flag = z;
    }
}

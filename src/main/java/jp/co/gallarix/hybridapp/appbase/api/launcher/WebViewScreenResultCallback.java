/*
 * Turns the web view screen's result into the page's answer: a URL string on a result, an empty
 * event otherwise.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers openWebView when the web view screen is left: its close button returns RESULT_OK with
 * the last URL (a path for a local page), which the page gets; leaving it otherwise answers with
 * no value.
 */
class WebViewScreenResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public WebViewScreenResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(Intent intent) {
        // A null intent and an intent without data both give a null value, so a bare result
        // answers null instead of failing.
        Uri data = null != intent ? intent.getData() : null;
        launcher.dispatchEvent(callbackId, null != data ? data.toString() : null);
    }

    @Override
    public final void onCancel() {
        // Sent with no value, unlike onResult, which always carries one, possibly null.
        launcher.dispatchEvent(callbackId);
    }

    @Override
    public final void onComplete() {
    }
}

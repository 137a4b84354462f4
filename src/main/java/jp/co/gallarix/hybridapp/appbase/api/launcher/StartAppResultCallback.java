/*
 * Turns the outcome of an activity started by startApp into a boolean answer for the page.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers startApp with requestForResult when the started activity returns: true on RESULT_OK,
 * false otherwise.
 */
class StartAppResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public StartAppResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(Intent intent) {
        // The returned intent is not read; any result reported here answers true.
        launcher.dispatchEvent(callbackId, true);
    }

    @Override
    public final void onCancel() {
        launcher.dispatchEvent(callbackId, false);
    }

    /**
     * Sends nothing, so each call is answered only through onResult or onCancel.
     */
    @Override
    public final void onComplete() {
    }
}

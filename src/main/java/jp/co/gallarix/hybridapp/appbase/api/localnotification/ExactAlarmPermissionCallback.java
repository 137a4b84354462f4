/*
 * Answers a page call whose activity was started for a result: the page learns only whether a
 * result came back.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Turns the outcome of an activity started for a result into a boolean event: true on a result,
 * false on cancel. Completion sends nothing.
 */
class ExactAlarmPermissionCallback implements ApiExecutor.ActivityResultCallback {
    /**
     * The id of the page call this outcome answers; it is sent once, from onResult or from
     * onCancel.
     */
    public final String callbackId;
    public final LocalNotification notification;

    public ExactAlarmPermissionCallback(LocalNotification notification, String callbackId) {
        this.notification = notification;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(Intent intent) {
        // The returned intent is not inspected; any result reported here answers true.
        this.notification.dispatchEvent(this.callbackId, true);
    }

    @Override
    public final void onCancel() {
        this.notification.dispatchEvent(this.callbackId, false);
    }

    @Override
    public final void onComplete() {
    }
}

/*
 * Turns a completed task into an answer for callbackId: a null exception is a plain success, and
 * any other exception goes through FirebaseMessaging.toApiError and is reported as an error.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import androidx.annotation.Nullable;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * Answers one firebasemessaging call when its Task completes (MultiTaskHandler kinds 5-8). Kind 7
 * answers with the Task's result itself; the others pass the failure, or null on success.
 */
public final class ApiTaskCallback {
    public final ApiExecutor executor;
    public final String callbackId;

    public ApiTaskCallback(ApiExecutor executor, String callbackId) {
        this.executor = executor;
        this.callbackId = callbackId;
    }

    public void onComplete(@Nullable Exception exception) {
        // Success here carries no value from the task.
        if (exception == null) {
            executor.dispatchEvent(callbackId);
        } else {
            executor.reportError(callbackId, FirebaseMessaging.toApiError(exception));
        }
    }
}

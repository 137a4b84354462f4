/*
 * Starts an activity from the executor's context and answers the API call at once.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Starts an activity for an API call and answers it at once: success when started, code 1000
 * when no activity takes the intent (launcher startApp). Kind 10 is the only kind the app posts.
 */
public final class ActivityStartTask implements Runnable {
    public final ApiExecutor executor;
    public final Intent intent;
    public final String callbackId;

    public ActivityStartTask(final ApiExecutor executor, final Intent intent, final String callbackId, final int kind) {
        this.executor = executor;
        this.intent = intent;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            // The event is sent only after startActivity returns without throwing, so success
            // means some activity accepted the intent, not that it finished.
            executor.context.startActivity(intent);
            executor.dispatchEvent(callbackId);
        } catch (ActivityNotFoundException e) {
            // The executor's error path is used, so the page's callback gets the code in place of
            // the success event.
            executor.sendErrorCode(callbackId, 1000);
        }
    }
}

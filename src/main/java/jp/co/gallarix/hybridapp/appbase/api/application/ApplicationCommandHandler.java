/*
 * Runs one of the Application executor's no-argument commands, chosen by the kind given when the
 * handler is made. Both commands require the executor's context to be an Activity.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Handles the no-argument methods of {@link Application}: 0 is "terminate", 1 is
 * "openApplicationSettings".
 */
public final class ApplicationCommandHandler implements ApiExecutor.NoArgMethod {
    public final Application application;
    public final int kind;

    public ApplicationCommandHandler(final Application application, final int kind) {
        this.application = application;
        this.kind = kind;
    }

    @Override
    public final void invoke(final String callbackId) {
        // A context that is not an Activity throws ClassCastException here, before either command
        // runs.
        final Activity activity = (Activity) this.application.context;
        switch (this.kind) {
            case 0:
                // Answers first, then ends the whole task, not only this activity.
                this.application.dispatchEvent(callbackId);
                // The call runs on the executor's pool, so finishing the activity is handed to the
                // UI thread.
                this.application.runOnUiThread(activity::finishAndRemoveTask);
                break;
            // Every kind other than 0 opens the settings screen.
            default:
                // The "package:" URI points the details screen at this app's own entry.
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                    // Success is sent only after the screen has started; with no app to show it,
                    // error 1000 is sent instead.
                    this.application.dispatchEvent(callbackId);
                } catch (ActivityNotFoundException e) {
                    this.application.sendErrorCode(callbackId, 1000);
                }
                break;
        }
    }
}

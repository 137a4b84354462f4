/*
 * Adds or clears the keep-screen-on flag on the activity's window when run, so the flag is changed
 * on whatever thread runs it. Both constructor kinds build the same object.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window. Kind 1 comes from a finished page
 * (SettingsApplyRunnable) and kind 2 from the device API; both do the same.
 */
public final class KeepScreenOnRunnable implements Runnable {
    public final Activity activity;
    public final boolean keepScreenOn;

    public KeepScreenOnRunnable(Activity activity, boolean keepScreenOn, int kind) {
        this.activity = activity;
        this.keepScreenOn = keepScreenOn;
    }

    @Override
    public final void run() {
        // True keeps the display awake while this window is visible; false hands the timeout back
        // to the system setting.
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

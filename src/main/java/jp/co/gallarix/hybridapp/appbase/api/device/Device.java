/*
 * Provides the Device API: display info, screen brightness, keep-screen-on, beep, vibration and
 * orientation, each registered with a DeviceApiMethod and its kind number. Beeps run on a Beeper,
 * which plays a ringtone repeatedly on its own single-thread executor and uses that executor's
 * shutdown state as its stop signal. The activity's destroy and stop hooks cancel any running
 * beeper and hand the window back to the system brightness.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;


public final class Device extends ApiExecutor {
    /**
     * Plays the ringtone repeatCount times, waiting for each play to end before starting the next.
     */
    public static class Beeper implements Runnable {
        public final Ringtone ringtone;
        public final int repeatCount;
        /**
         * Each Beeper owns its executor, which both runs it and signals cancellation: shutting it
         * down makes the loops below stop at their next check.
         */
        public final ExecutorService executor = Executors.newSingleThreadExecutor();

        public Beeper(final Ringtone ringtone, final int repeatCount) {
            this.ringtone = ringtone;
            this.repeatCount = repeatCount;
        }

        @Override
        public final void run() {

            var count = 0;
            while (count < this.repeatCount) {
                if (this.executor.isShutdown()) {
                    break;
                }

                this.ringtone.play();
                // Polls every 100 ms until the current play ends or the executor is shut down, so
                // a cancel takes effect within about one poll.
                while (true) {
                    if (!ringtone.isPlaying()) {
                        break;
                    }
                    if (this.executor.isShutdown()) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ignored) {
                    }
                }
                ++count;
            }
            // Shutting the executor down once the loop ends lets its thread finish instead of
            // waiting for more work.
            if (!this.executor.isShutdown()) {
                this.executor.shutdown();
            }
        }
    }

    /**
     * Holds the active beeper; a new beep call cancels and replaces it, and null means none is
     * running.
     */
    public Beeper beeper = null;

    public Device(final Context context) {
        super(context);

        // The kind numbers must match the cases in DeviceApiMethod's two invoke methods; beep is 0
        // and orientation is handled by the default branch.
        this.registerNoArgMethod("getDisplayInfo", new DeviceApiMethod(this, 1));
        this.registerObjectArgsMethod("keepScreenOn", new DeviceApiMethod(this, 2));
        this.registerNoArgMethod("getScreenBrightnessLevel", new DeviceApiMethod(this, 3));
        this.registerObjectArgsMethod("setScreenBrightnessLevel", new DeviceApiMethod(this, 4));
        this.registerNoArgMethod("resetScreenBrightnessLevel", new DeviceApiMethod(this, 5));
        this.registerObjectArgsMethod("beep", new DeviceApiMethod(this, 0));
        this.registerObjectArgsMethod("vibrate", new DeviceApiMethod(this, 6));
        this.registerObjectArgsMethod("setScreenOrientation", new DeviceApiMethod(this, 7));
    }

    @Override
    public final void destroy() {
        // A running beep is cancelled before the Device is dropped.
        if (this.beeper != null) {
            if (!this.beeper.executor.isShutdown()) {
                this.beeper.executor.shutdown();
            }
            this.beeper = null;
        }
        final var activity = (Activity) this.context;
        final var window = activity.getWindow();
        final var windowAttributes = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness; the changed
        // attributes are applied on the UI thread.
        windowAttributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.runOnUiThread(new WindowAttributesRunnable(23, window, windowAttributes));
    }

    @Override
    public final void onStop() {
        if (this.beeper != null) {
            if (!this.beeper.executor.isShutdown()) {
                this.beeper.executor.shutdown();
            }
            this.beeper = null;
        }
        // Stopping does the same cleanup as destroy, so a beep or a brightness override never
        // outlives the visible activity.
        final var activity = (Activity) this.context;
        final var window = activity.getWindow();
        final var windowAttributes = window.getAttributes();
        windowAttributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.runOnUiThread(new WindowAttributesRunnable(23, window, windowAttributes));
    }
}

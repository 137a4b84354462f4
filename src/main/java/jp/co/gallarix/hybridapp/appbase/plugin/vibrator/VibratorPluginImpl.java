/*
 * Looks up the Vibrator on every call and picks the call by platform level: VibrationEffect from
 * Android O on, the deprecated long-based vibrate before it.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibrates through the system Vibrator (needs the VIBRATE permission).
 */
public final class VibratorPluginImpl implements IVibratorPlugin {
    @Override
    public void vibrate(final Context context, final long milliseconds) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // DEFAULT_AMPLITUDE leaves the strength to the device.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    @Override
    public void vibratePattern(final Context context, final long[] pattern) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1: play the pattern once, without repeating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example {0, 200, 100, 200} starts at once, vibrates 200 ms, pauses 100 ms, then
            // vibrates 200 ms more.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}

/*
 * Vibrations started through the given context: one continuous duration, or a pattern played once.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The "vibrator" plugin as the device API sees it.
 */
public interface IVibratorPlugin extends IPluginBase {
    /**
     * milliseconds is the length of one continuous vibration.
     */
    void vibrate(Context context, long milliseconds);

    /**
     * pattern alternates off and on durations in milliseconds, starting with a delay; it plays once.
     */
    void vibratePattern(Context context, long[] pattern);
}

/*
 * Detection takes no arguments and gives no result; its caller switches it on and off with its own
 * lifecycle, in pairs.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The "screenshot_detector" plugin: ContentsFragment starts detection in onStart and stops it in onStop.
 */
public interface IScreenshotDetectorPlugin extends IPluginBase {
    void startDetection();

    void stopDetection();
}

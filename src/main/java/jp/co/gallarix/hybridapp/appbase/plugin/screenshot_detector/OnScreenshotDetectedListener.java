package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

/**
 * Marks a receiver of the screenshot_detector plugin's detections (ContentsFragment).
 */
public interface OnScreenshotDetectedListener {
}

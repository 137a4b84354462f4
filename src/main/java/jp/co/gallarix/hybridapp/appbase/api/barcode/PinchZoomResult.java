/*
 * Holds a single static int shared by every user in the process.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * Read by BarcodeTaskRunnable kind 0, the listener of a pinch zoom's result; the value is not
 * used.
 */
final class PinchZoomResult {
    static int value;
}

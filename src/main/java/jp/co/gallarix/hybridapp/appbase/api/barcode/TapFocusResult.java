/*
 * Holds a single static int shared by every user in the process.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * Read by BarcodeTaskRunnable's other kinds, the listener of a tap focus's result; the value is
 * not used.
 */
final class TapFocusResult {
    static int value;
}

package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScannerOptions: the default, every format.
 */
public final class BarcodeScannerOptions {
    /**
     * No setBarcodeFormats, unlike ML Kit.
     */
    public static final class Builder {
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}

package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

/**
 * Stand-in for ML Kit's Barcode (its public API is not served here): one barcode found in an
 * image, with ML Kit's format code (see BarcodeScanning).
 */
public class Barcode {
    /**
     * Lacks ML Kit's corner points, display value and value type.
     */
    private final String rawValue;
    private final int format;
    private final Rect boundingBox;

    public Barcode(final String rawValue, final int format, final Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return this.rawValue;
    }

    public int getFormat() {
        return this.format;
    }

    public Rect getBoundingBox() {
        return this.boundingBox;
    }
}

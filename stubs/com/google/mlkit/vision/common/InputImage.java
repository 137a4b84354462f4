package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * Stand-in for ML Kit's InputImage (its public API is not served here; the barcode scanner it
 * feeds is native-only): a camera image. The stand-in scanner does not turn it (see
 * BarcodeScanning), so the rotation is not kept.
 */
public final class InputImage {
    private final Image mediaImage;

    private InputImage(final Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    /**
     * ML Kit rejects rotations other than 0, 90, 180, 270.
     */
    public static InputImage fromMediaImage(final Image image, final int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return this.mediaImage;
    }
}

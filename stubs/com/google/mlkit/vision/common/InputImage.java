package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * Stand-in for ML Kit's InputImage (its public API is not served here; the barcode scanner it
 * feeds is native-only): a camera image and how far it must be turned to stand upright.
 */
public final class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(final Image mediaImage, final int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(final Image image, final int rotationDegrees) {
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() {
        return this.mediaImage;
    }

    public int getRotationDegrees() {
        return this.rotationDegrees;
    }
}

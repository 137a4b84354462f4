package androidx.camera.core;

import android.media.Image;

/**
 * Stand-in for CameraX's ImageProxy: one camera frame. close() hands it back to the camera.
 */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}

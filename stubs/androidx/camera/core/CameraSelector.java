package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector. The stand-in phone has one camera, at the back.
 */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}

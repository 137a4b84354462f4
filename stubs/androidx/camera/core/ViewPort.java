package androidx.camera.core;

/**
 * Stand-in for CameraX's ViewPort. The stand-in camera crops nothing, so no view port is made.
 */
public final class ViewPort {
}

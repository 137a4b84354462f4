package androidx.camera.core;

/**
 * Stand-in for CameraX's FocusMeteringResult. The stand-in camera's pictures are always in focus.
 */
public final class FocusMeteringResult {
}

package androidx.camera.core;

/**
 * Stand-in for CameraX's Preview. The stand-in camera's pictures go to the analyser only; nothing
 * is drawn on the preview surface.
 */
public final class Preview extends UseCase {
    public void setSurfaceProvider(final SurfaceProvider surfaceProvider) {
    }

    /**
     * Ignores the rotation, which CameraX applies to the output.
     */
    public void setTargetRotation(final int rotation) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}

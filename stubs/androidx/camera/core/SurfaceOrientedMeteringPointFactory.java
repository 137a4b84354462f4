package androidx.camera.core;

/**
 * Stand-in for CameraX's SurfaceOrientedMeteringPointFactory.
 */
public final class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {
    /**
     * Ignores the size, which CameraX uses to map points.
     */
    public SurfaceOrientedMeteringPointFactory(final float width, final float height) {
    }
}

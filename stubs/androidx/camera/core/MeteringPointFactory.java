package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPointFactory: makes the points to focus on (see MeteringPoint).
 */
public abstract class MeteringPointFactory {
    /**
     * Ignores x and y, unlike CameraX, which maps them to a normalized point.
     */
    public final MeteringPoint createPoint(final float x, final float y) {
        return new MeteringPoint();
    }
}

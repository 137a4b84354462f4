package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPoint: a point on the camera's picture, 0..1 on each side.
 */
public final class MeteringPoint {
    public final float x;
    public final float y;
    public final float size;

    MeteringPoint(final float x, final float y, final float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}

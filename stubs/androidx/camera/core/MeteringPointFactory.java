package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPointFactory: maps a point of a width x height area to the
 * camera's picture, with the default size 0.15.
 */
public abstract class MeteringPointFactory {
    private final float width;
    private final float height;

    protected MeteringPointFactory(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    public final MeteringPoint createPoint(final float x, final float y) {
        return new MeteringPoint(x / this.width, y / this.height, 0.15f);
    }
}

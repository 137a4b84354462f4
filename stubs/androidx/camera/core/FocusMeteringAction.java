package androidx.camera.core;

/**
 * Stand-in for CameraX's FocusMeteringAction: focus on one point (see MeteringPoint).
 */
public final class FocusMeteringAction {
    public static final class Builder {
        /**
         * The point is ignored here, unlike CameraX, which meters on it.
         */
        public Builder(final MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}

package androidx.camera.core;

/**
 * Stand-in for CameraX's FocusMeteringAction: focus on one point.
 */
public final class FocusMeteringAction {
    public final MeteringPoint point;

    FocusMeteringAction(final MeteringPoint point) {
        this.point = point;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(final MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this.point);
        }
    }
}

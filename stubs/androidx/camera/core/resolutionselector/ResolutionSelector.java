package androidx.camera.core.resolutionselector;

/**
 * Stand-in for CameraX's ResolutionSelector. The stand-in camera has one output size per picture:
 * the picture's own.
 */
public final class ResolutionSelector {
    public static final class Builder {
        public Builder setAspectRatioStrategy(final AspectRatioStrategy strategy) {
            return this;
        }

        public Builder setResolutionStrategy(final ResolutionStrategy strategy) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}

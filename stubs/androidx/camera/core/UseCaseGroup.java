package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's UseCaseGroup: the use cases bound together. The stand-in camera crops
 * nothing, so a view port is not kept.
 */
public final class UseCaseGroup {
    public final List<UseCase> useCases;

    UseCaseGroup(final List<UseCase> useCases) {
        this.useCases = useCases;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();

        public Builder addUseCase(final UseCase useCase) {
            this.useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(final ViewPort viewPort) {
            return this;
        }

        /**
         * Builds even with no use cases, where CameraX throws.
         */
        public UseCaseGroup build() {
            return new UseCaseGroup(this.useCases);
        }
    }
}

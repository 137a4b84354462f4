package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's UseCaseGroup: the use cases bound together, and their view port.
 */
public final class UseCaseGroup {
    public final List<UseCase> useCases;
    public final ViewPort viewPort;

    UseCaseGroup(final List<UseCase> useCases, final ViewPort viewPort) {
        this.useCases = useCases;
        this.viewPort = viewPort;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();
        private ViewPort viewPort;

        public Builder addUseCase(final UseCase useCase) {
            this.useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(final ViewPort viewPort) {
            this.viewPort = viewPort;
            return this;
        }

        public UseCaseGroup build() {
            return new UseCaseGroup(this.useCases, this.viewPort);
        }
    }
}

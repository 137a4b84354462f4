package androidx.camera.core.resolutionselector;

import android.util.Size;

/**
 * Stand-in for CameraX's ResolutionStrategy.
 */
public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    /**
     * Keeps neither argument; CameraX stores both.
     */
    public ResolutionStrategy(final Size boundSize, final int fallbackRule) {
    }
}

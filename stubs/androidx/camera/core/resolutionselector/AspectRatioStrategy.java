package androidx.camera.core.resolutionselector;

/**
 * Stand-in for CameraX's AspectRatioStrategy.
 */
public final class AspectRatioStrategy {
    /**
     * Holds no aspect ratio or fallback rule, unlike CameraX's 4:3 auto-fallback strategy.
     */
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();
}

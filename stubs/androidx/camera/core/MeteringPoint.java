package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPoint: a point to focus on. The stand-in camera's pictures are
 * sharp throughout (see ProcessCameraProvider), so no point needs its place kept.
 */
public final class MeteringPoint {
}

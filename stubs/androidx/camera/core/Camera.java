package androidx.camera.core;

/**
 * Stand-in for CameraX's Camera (camera-core is not served here; the camera is a device): the
 * camera that ProcessCameraProvider.bindToLifecycle bound.
 */
public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}

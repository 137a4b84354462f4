package androidx.camera.core;

/**
 * Stand-in for CameraX's UseCase. ProcessCameraProvider calls onStateAttached when it binds the
 * use case to the camera and onStateDetached when it unbinds it.
 */
public abstract class UseCase {
    public void onStateAttached() {
    }

    public void onStateDetached() {
    }
}

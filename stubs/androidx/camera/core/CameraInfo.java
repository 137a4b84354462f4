package androidx.camera.core;

import androidx.lifecycle.LiveData;

/**
 * Stand-in for CameraX's CameraInfo: the bound camera's zoom state.
 */
public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}

package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ViewPort;

/**
 * Stand-in for CameraX's PreviewView (camera-view is not served here). It shows nothing (see
 * Preview) and has no view port (the stand-in camera crops nothing).
 */
public final class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(final Context context) {
        super(context);
    }

    /**
     * Ignores the scale type, which CameraX uses to fit the preview in the view.
     */
    public void setScaleType(final ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return this.surfaceProvider;
    }

    public ViewPort getViewPort() {
        return null;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new SurfaceOrientedMeteringPointFactory(getWidth(), getHeight());
    }

    public enum ScaleType {
        FILL_CENTER
    }
}

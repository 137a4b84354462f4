package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle is not served here; the camera is
 * a device). The stand-in phone has one camera, at the back: binding attaches the use cases to it
 * (ImageAnalysis then gets its frames), unbindAll detaches them.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(final Context context) {
        return done(INSTANCE);
    }

    /**
     * Attaches at once and ignores owner and selector; CameraX runs bound use cases only while the
     * owner's lifecycle is started.
     */
    public Camera bindToLifecycle(final LifecycleOwner owner, final CameraSelector selector, final UseCaseGroup group) {
        for (final UseCase useCase : group.useCases) {
            this.bound.add(useCase);
            useCase.onStateAttached();
        }
        return new BackCamera();
    }

    public void unbindAll() {
        for (final UseCase useCase : this.bound) {
            useCase.onStateDetached();
        }
        this.bound.clear();
    }

    private static <T> ListenableFuture<T> done(final T value) {
        final ResolvableFuture<T> future = ResolvableFuture.create();
        future.set(value);
        return future;
    }

    /**
     * Keeps and publishes the zoom ratio; focusing succeeds at once (a picture is sharp throughout).
     */
    private static final class BackCamera implements Camera, CameraControl, CameraInfo {
        private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(() -> 1f);

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(final FocusMeteringAction action) {
            return done(new FocusMeteringResult());
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(final float ratio) {
            // Accepts any ratio; CameraX fails the future with IllegalArgumentException when it is
            // outside the camera's zoom range.
            this.zoomState.postValue(() -> ratio);
            return done(null);
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return this.zoomState;
        }
    }
}

package app.webview;

import camera.CameraLog;
import camera.PendingSurface;

import capture.CaptureCallbackWrapper;

import futures.FutureHandle;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import preview.TextureViewHost;

import surface.ReleaseHandle;

public final class ActionRunnable implements Runnable {
    public final Object target;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int mode;

    public ActionRunnable(Object target, Object second, Object third, Object fourth, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final WebView webView = (WebView)this.target;
                final android.webkit.WebView view = (android.webkit.WebView)this.second;
                final Integer n = (Integer)this.third;
                final String s = (String)this.fourth;
                view.getSettings().setTextZoom((int)n);
                webView.dispatchEvent(s);
                break;
            }
            case 2: {
                final Device device = (Device)this.target;
                final Window window = (Window)this.second;
                final WindowManager.LayoutParams attributes = (WindowManager.LayoutParams)this.third;
                final String s2 = (String)this.fourth;
                window.setAttributes(attributes);
                device.dispatchEvent(s2);
                break;
            }
            case 4: {
                final CaptureCallbackWrapper wrapper = (CaptureCallbackWrapper)this.target;
                final CameraCaptureSession cameraCaptureSession = (CameraCaptureSession)this.second;
                final CaptureRequest captureRequest = (CaptureRequest)this.third;
                final CaptureResult captureResult = (CaptureResult)this.fourth;
                ((CameraCaptureSession.CaptureCallback)wrapper.callback).onCaptureProgressed(cameraCaptureSession, captureRequest, captureResult);
                break;
            }
            case 3: {
                final CaptureCallbackWrapper wrapper2 = (CaptureCallbackWrapper)this.target;
                final CameraCaptureSession cameraCaptureSession2 = (CameraCaptureSession)this.second;
                final CaptureRequest captureRequest2 = (CaptureRequest)this.third;
                final TotalCaptureResult totalCaptureResult = (TotalCaptureResult)this.fourth;
                ((CameraCaptureSession.CaptureCallback)wrapper2.callback).onCaptureCompleted(cameraCaptureSession2, captureRequest2, totalCaptureResult);
                break;
            }
            default: {
                final CaptureCallbackWrapper wrapper3 = (CaptureCallbackWrapper)this.target;
                final CameraCaptureSession cameraCaptureSession3 = (CameraCaptureSession)this.second;
                final CaptureRequest captureRequest3 = (CaptureRequest)this.third;
                final CaptureFailure captureFailure = (CaptureFailure)this.fourth;
                ((CameraCaptureSession.CaptureCallback)wrapper3.callback).onCaptureFailed(cameraCaptureSession3, captureRequest3, captureFailure);
                break;
            }
            case 1: {
                final TextureViewHost textureView = (TextureViewHost)this.target;
                final Surface surface = (Surface)this.second;
                final FutureHandle surfaceFuture = (FutureHandle)this.third;
                final PendingSurface pendingSurface = (PendingSurface)this.fourth;
                CameraLog.log("TextureViewImpl", "Safe to release surface.");
                final ReleaseHandle pending = textureView.releaseHandle;
                if (pending != null) {
                    pending.complete();
                    textureView.releaseHandle = null;
                }
                surface.release();
                if (textureView.surfaceFuture == surfaceFuture) {
                    textureView.surfaceFuture = null;
                }
                if (textureView.pendingSurface == pendingSurface) {
                    textureView.pendingSurface = null;
                    break;
                }
                break;
            }
        }
    }
}

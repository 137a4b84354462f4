/*
 * Runs one Device change on the UI thread and then answers the call's callback. Its kind, set by
 * the constructor used, selects the work: 0 applies a requested screen orientation and 1 applies
 * window attributes. The shared target, value and extra fields are cast back according to that
 * kind.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * UI処理.
 */
public final class DeviceUiTask implements Runnable {
    public final int kind;
    public final Device device;
    public final Object target;
    public final int value;
    public final String callbackId;
    public final Object extra;

    /**
     * Orientation task: target is the activity, value the ActivityInfo orientation constant, and
     * extra the name that is sent back.
     */
    public DeviceUiTask(final Device device, final Activity activity, final int requestedOrientation, final String callbackId, final String orientation) {
        this.kind = 0;
        this.device = device;
        this.target = activity;
        this.value = requestedOrientation;
        this.callbackId = callbackId;
        this.extra = orientation;
    }

    /**
     * Brightness task: target is the window, extra the already changed attributes, and value the
     * level reported back.
     */
    public DeviceUiTask(final Device device, final Window window, final WindowManager.LayoutParams windowAttributes, final String callbackId, final int level) {
        this.kind = 1;
        this.device = device;
        this.target = window;
        this.extra = windowAttributes;
        this.callbackId = callbackId;
        this.value = level;
    }

    @Override
    public void run() {
        final var value = this.value;
        final var callbackId = this.callbackId;
        final var device = this.device;
        switch (this.kind) {
            case 0:
                final var activity = (Activity) this.target;
                final var orientation = (String) this.extra;
                // The orientation is requested before success is dispatched, and the answer is the
                // name, not the constant.
                activity.setRequestedOrientation(value);
                device.dispatchEvent(callbackId, orientation);
                break;
            default:
                final var window = (Window) this.target;
                final var windowAttributes = (WindowManager.LayoutParams) this.extra;
                // The attributes take effect only once they are set on the window, after which the
                // level is dispatched.
                window.setAttributes(windowAttributes);
                device.dispatchEvent(callbackId, value);
                break;
        }
    }
}

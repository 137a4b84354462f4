/*
 * Runs one small UI change chosen by mode and then reports success: mode 0 sets a web view's text
 * zoom and notifies the WebView executor, mode 2 applies window layout attributes and notifies
 * Device, and any other mode does nothing. The four Object fields carry mode-specific values that
 * run casts back, so a caller must pass them in the order each case expects or run throws
 * ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.view.Window;
import android.view.WindowManager;

import jp.co.gallarix.hybridapp.appbase.api.device.Device;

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
                final Integer zoom = (Integer)this.third;
                final String callbackId = (String)this.fourth;
                // zoom is unboxed here; WebViewCommand queues this only after checking it is above
                // zero, e.g. 150.
                view.getSettings().setTextZoom(zoom);
                webView.dispatchEvent(callbackId);
                break;
            }
            case 2: {
                final Device device = (Device)this.target;
                final Window window = (Window)this.second;
                final WindowManager.LayoutParams attributes = (WindowManager.LayoutParams)this.third;
                final String callbackId = (String)this.fourth;
                window.setAttributes(attributes);
                device.dispatchEvent(callbackId);
                break;
            }
        }
    }
}

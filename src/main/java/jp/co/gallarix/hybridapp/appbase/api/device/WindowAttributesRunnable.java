/*
 * Holds a window and a set of layout parameters and applies them when run. This lets the caller
 * build the attributes anywhere and apply them on the thread that owns the window.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.view.Window;
import android.view.WindowManager;

/**
 * Applies window attributes on the UI thread (Device's brightness reset). Kind 23 is the only
 * kind the app posts.
 */
public final class WindowAttributesRunnable implements Runnable {
    public final Window window;
    public final WindowManager.LayoutParams attributes;

    public WindowAttributesRunnable(final int kind, final Window window, final WindowManager.LayoutParams attributes) {
        this.window = window;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        // The parameters object is handed over whole, so it should carry every attribute the
        // window is meant to keep.
        this.window.setAttributes(this.attributes);
    }
}

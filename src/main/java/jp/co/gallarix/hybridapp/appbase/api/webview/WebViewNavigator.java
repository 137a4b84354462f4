/*
 * Performs one navigation step on a web view: mode 0 goes forward, 1 reloads, any other value goes
 * back. It reports nothing, so callers get no completion event.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.webkit.WebView;

public final class WebViewNavigator implements Runnable {
    public final WebView view;
    public final int mode;

    public WebViewNavigator(WebView view, int mode) {
        super();
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.view.goForward();
                break;
            }
            case 1: {
                this.view.reload();
                break;
            }
            default: {
                // WebViewCommand relies on this default by passing 2 for back.
                this.view.goBack();
                break;
            }
        }
    }
}

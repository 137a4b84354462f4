/*
 * Reads one navigation or zoom fact from a web view on the UI thread and sends it to callbackId:
 * mode 0 gives canGoBack, 1 the text zoom percentage, any other value canGoForward.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;


public final class WebViewNavQuery implements Runnable {
    public final WebView executor;
    public final String callbackId;
    public final android.webkit.WebView view;
    public final int mode;

    public WebViewNavQuery(WebView executor, String callbackId, android.webkit.WebView view, int mode) {
        super();
        this.mode = mode;
        this.executor = executor;
        this.callbackId = callbackId;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.executor.dispatchEvent(this.callbackId, this.view.canGoBack());
                break;
            }
            case 1: {
                // Sent as a plain int, e.g. 100 for a view whose zoom was never changed.
                this.executor.dispatchEvent(this.callbackId, this.view.getSettings().getTextZoom());
                break;
            }
            default: {
                this.executor.dispatchEvent(this.callbackId, this.view.canGoForward());
                break;
            }
        }
    }
}

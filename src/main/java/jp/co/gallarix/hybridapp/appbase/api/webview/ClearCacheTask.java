/*
 * Clears a web view's cache and then tells the executor the call succeeded with no payload.
 * Passing true for includeDisk also drops on-disk cache files; WebViewCommand queues this on the
 * UI thread.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;


public final class ClearCacheTask implements Runnable {
    public final WebView executor;
    public final android.webkit.WebView view;
    public final boolean includeDisk;
    public final String callbackId;

    public ClearCacheTask(WebView executor, android.webkit.WebView view, boolean includeDisk, String callbackId) {
        super();
        this.executor = executor;
        this.view = view;
        this.includeDisk = includeDisk;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        this.view.clearCache(this.includeDisk);
        this.executor.dispatchEvent(this.callbackId);
    }
}

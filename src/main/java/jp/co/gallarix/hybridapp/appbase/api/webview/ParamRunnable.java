/*
 * Loads a URL with extra request headers on the given view when run.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.view.View;
import android.webkit.WebView;

import java.util.Map;

/**
 * Loads a URL with extra request headers on the view (WebViewCommand's loadUrl with headers).
 * Kind 2 is the only kind the app posts.
 */
public final class ParamRunnable implements Runnable {
    public final View view;
    public final String url;
    public final Map<String, String> headers;

    public ParamRunnable(final View view, final String url, final Map<String, String> headers, final int kind) {
        this.view = view;
        this.url = url;
        this.headers = headers;
    }

    /**
     * As in DispatchRunnable, WebView here is android.webkit.WebView via the import, and the view
     * must be one.
     */
    @Override
    public final void run() {
        ((WebView) this.view).loadUrl(this.url, this.headers);
    }
}

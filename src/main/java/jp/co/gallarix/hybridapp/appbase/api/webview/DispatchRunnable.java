/*
 * Loads a URL on the given view when run, so the load happens on the thread that runs it.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.view.View;
import android.webkit.WebView;

/**
 * Loads a URL on the view (WebViewCommand's loadUrl without headers). Kind 7 is the only kind
 * the app posts.
 */
public final class DispatchRunnable implements Runnable {
    public final View view;
    public final String url;

    public DispatchRunnable(final int kind, final View view, final String url) {
        this.view = view;
        this.url = url;
    }

    /**
     * The single-type import makes WebView here android.webkit.WebView, not this package's
     * executor; a view of another type throws ClassCastException.
     */
    @Override
    public final void run() {
        ((WebView) this.view).loadUrl(this.url);
    }
}

/*
 * Dispatches web-view API calls by mode through two entry points: the JSON-argument invoke handles
 * loading a URL (3), clearing the cache (6) and setting text zoom (any other mode), while the
 * no-argument invoke handles back, forward, reload and the back, forward and zoom queries. Each
 * case checks its input, fetches the current view from the WebView executor, and hands the view
 * work to a Runnable queued on the UI thread; where a success event is sent at all, that runnable
 * sends it. The same mode number means different actions in the two overloads, so mode 0 is a zoom
 * request in one and back navigation in the other.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.view.View;


import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;


public final class WebViewCommand implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    /**
     * Fixed at construction; values no case names fall to each switch's default.
     */
    public final int mode;
    public final WebView webView;

    public WebViewCommand(WebView webView, int mode) {
        super();
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        switch (this.mode) {
            case 3: {
                // Filled before the view lookup, so a malformed headers object fails with code 1
                // before anything is queued.
                final HashMap headers = new HashMap();
                final String url;
                try {
                    url = JSONUtilities.readOptionalString("url", args).get();
                    final JSONObject headersObject = args.optJSONObject("headers");
                    if (headersObject != null) {
                        final Iterator keys = headersObject.keys();
                        while (keys.hasNext()) {
                            final String key = (String)keys.next();
                            // Each header value is read as a string; a value getString cannot
                            // supply throws JSONException and rejects the whole call.
                            headers.put(key, headersObject.getString(key));
                        }
                    }
                }
                catch (NoSuchElementException | JSONException e) {
                    // Code 1 marks bad arguments, e.g. no url field; code 3 further down marks
                    // that no web view is available.
                    this.webView.sendErrorCode(callbackId, 1);
                    return;
                }
                final View view = this.webView.getWebView();
                if (view != null) {
                    // An empty or absent headers object takes the plain path; neither posted
                    // runnable receives callbackId, so no success event goes out for this call.
                    if (headers.isEmpty()) {
                        view.post(new DispatchRunnable(7, view, url));
                    }
                    else {
                        view.post(new ParamRunnable(view, url, headers, 2));
                    }
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            case 6: {
                boolean includeDiskFiles;
                try {
                    includeDiskFiles = (Boolean) JSONUtilities.readIncludeDiskFiles(args).get();
                }
                catch (NoSuchElementException | JSONException e) {
                    this.webView.sendErrorCode(callbackId, 1);
                    return;
                }
                final android.webkit.WebView view = this.webView.getWebView();
                if (view == null) {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                else {
                    // ClearCacheTask clears on the UI thread and reports success only after
                    // clearing.
                    this.webView.runOnUiThread(new ClearCacheTask(this.webView, view, includeDiskFiles, callbackId));
                }
                break;
            }
            default: {
                Integer zoom;
                try {
                    zoom = JSONUtilities.readOptionalInt("zoom", args).get();
                }
                catch (NoSuchElementException | JSONException e) {
                    this.webView.sendErrorCode(callbackId, 1);
                    return;
                }
                // Non-positive zoom counts as bad input: 0 or -20 give code 1, while 120 is queued
                // unchanged.
                if (zoom.intValue() <= 0) {
                    this.webView.sendErrorCode(callbackId, 1);
                }
                else {
                    final android.webkit.WebView view = this.webView.getWebView();
                    if (view == null) {
                        this.webView.sendErrorCode(callbackId, 3);
                    }
                    else {
                        // ActionRunnable mode 0 applies the zoom on the UI thread and then
                        // dispatches success.
                        this.webView.runOnUiThread(new ActionRunnable(this.webView, view, zoom, callbackId, 0));
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void invoke(String callbackId) {
        // Navigation cases 0 to 2 only queue the move and send no success event; query cases 4, 5
        // and default queue a WebViewNavQuery that answers callbackId with the value it reads.
        switch (this.mode) {
            case 0: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view != null) {
                    // WebViewNavigator mode 2 means goBack, so command mode 0 is back; command 1
                    // maps to forward (navigator 0) and command 2 to reload (navigator 1).
                    view.post(new WebViewNavigator(view, 2));
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            case 1: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigator(view, 0));
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            case 2: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigator(view, 1));
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            case 4: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view != null) {
                    // Query mode 0 reports canGoBack; case 5 passes mode 2 for canGoForward.
                    view.post(new WebViewNavQuery(this.webView, callbackId, view, 0));
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            case 5: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view != null) {
                    view.post(new WebViewNavQuery(this.webView, callbackId, view, 2));
                }
                else {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                break;
            }
            default: {
                final android.webkit.WebView view = this.webView.getWebView();
                if (view == null) {
                    this.webView.sendErrorCode(callbackId, 3);
                }
                else {
                    // Text-zoom query; unlike the other cases it goes through the executor's
                    // runOnUiThread rather than view.post.
                    this.webView.runOnUiThread(new WebViewNavQuery(this.webView, callbackId, view, 1));
                }
                break;
            }
        }
    }
}

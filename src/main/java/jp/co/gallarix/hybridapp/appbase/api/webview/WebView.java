/*
 * An API executor that names the web view commands and binds each to a WebViewCommand mode. Names
 * registered as no-argument are called without JSON arguments; loadUrl, clearCache and setTextZoom
 * receive the call's JSON object.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;


import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Controls the WebView that holds the bridge. Each mode must match a case in WebViewCommand.
 */
public final class WebView extends ApiExecutor {
    public WebView(final Context context) {
        super(context);

        // The mode number is what WebViewCommand switches on, so a name's mode and its
        // registration kind must match the case that handles it.
        this.registerNoArgMethod("goBack", new WebViewCommand(this, 0));
        this.registerNoArgMethod("goForward", new WebViewCommand(this, 1));
        this.registerNoArgMethod("reload", new WebViewCommand(this, 2));
        this.registerObjectArgsMethod("loadUrl", new WebViewCommand(this, 3));
        this.registerNoArgMethod("canGoBack", new WebViewCommand(this, 4));
        this.registerNoArgMethod("canGoForward", new WebViewCommand(this, 5));
        this.registerObjectArgsMethod("clearCache", new WebViewCommand(this, 6));
        this.registerNoArgMethod("getTextZoom", new WebViewCommand(this, 7));
        this.registerObjectArgsMethod("setTextZoom", new WebViewCommand(this, 8));
    }
}

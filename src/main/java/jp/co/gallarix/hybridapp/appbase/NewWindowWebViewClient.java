/*
 * Intercepts every navigation of a new-window WebView and turns it into an ACTION_VIEW intent that
 * the bridge of chromeClient starts for a result.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the WebView made for a page's new window (target="_blank", window.open): the URL the
 * window would load is opened in another app instead, and a URL that app hands back is loaded in
 * the page (FileChooserResultHandler).
 */
public class NewWindowWebViewClient extends WebViewClient {
    public final ContentsWebChromeClient chromeClient;

    public NewWindowWebViewClient(ContentsWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Uri.parse does not validate, so any URL string becomes the intent's data.
            chromeClient.bridge.handleActivityResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new FileChooserResultHandler(this, 0));
        } catch (ActivityNotFoundException e) {
            // no app opens the URL: the window is dropped
        }
        // Returning true cancels the load in this WebView whether or not an app was found.
        return true;
    }
}

/*
 * Sends main-frame navigations from the request-based overload to the string-based policy;
 * subframe navigations return false and load in their frame without the external-scheme check.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import androidx.annotation.RequiresApi;

/**
 * From API 24 navigation comes as a WebResourceRequest; only main-frame navigation follows the
 * policy, frames load in place.
 */
@RequiresApi(24)
public class ContentsWebViewClient24 extends ContentsWebViewClient23 {
    public ContentsWebViewClient24(Context context, ApiBridge bridge) {
        super(context, bridge);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // && short-circuits, so for a subframe the string overload is never called and no intent
        // is started.
        return request.isForMainFrame() && shouldOverrideUrlLoading(view, request.getUrl().toString());
    }
}

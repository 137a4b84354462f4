package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import androidx.annotation.RequiresApi;

/**
 * From API 27 a Safe Browsing hit is reported; the WebView goes back to safety and reports it,
 * without offering to proceed.
 */
@RequiresApi(27)
public class ContentsWebViewClient27 extends ContentsWebViewClient26 {
    public ContentsWebViewClient27(Context context, ApiBridge bridge) {
        super(context, bridge);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        callback.backToSafety(true);
    }
}

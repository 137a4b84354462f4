/*
 * Adds nothing to ContentsWebViewClient and is the base of the API 24, 26 and 27 clients, handling
 * navigation through the string overload.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * The client below API 24: navigation reaches shouldOverrideUrlLoading(WebView, String) only.
 */
public class ContentsWebViewClient23 extends ContentsWebViewClient {
    public ContentsWebViewClient23(Context context, ApiBridge bridge) {
        super(context, bridge);
    }
}

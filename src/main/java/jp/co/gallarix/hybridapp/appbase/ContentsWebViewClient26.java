/*
 * Adds only a constructor, chained from ContentsWebViewClient24, so API 26 gets the same request
 * routing and page handling.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import androidx.annotation.RequiresApi;

/**
 * The client from API 26: the same navigation policy as from API 24.
 */
@RequiresApi(26)
public class ContentsWebViewClient26 extends ContentsWebViewClient24 {
    public ContentsWebViewClient26(Context context, ApiBridge bridge) {
        super(context, bridge);
    }
}

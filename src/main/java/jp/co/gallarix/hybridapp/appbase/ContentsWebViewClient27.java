/*
 * Adds only a constructor, chained from ContentsWebViewClient26, so API 27 gets the same request
 * routing and page handling.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import androidx.annotation.RequiresApi;

/**
 * The client from API 27: the same navigation policy as from API 24.
 */
@RequiresApi(27)
public class ContentsWebViewClient27 extends ContentsWebViewClient26 {
    public ContentsWebViewClient27(Context context, ApiBridge bridge) {
        super(context, bridge);
    }
}

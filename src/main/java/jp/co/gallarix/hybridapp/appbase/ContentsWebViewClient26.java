package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Context;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import androidx.annotation.RequiresApi;

/**
 * From API 26 a dead renderer is reported; the activity is recreated (with a new WebView) instead
 * of the whole app being killed.
 */
@RequiresApi(26)
public class ContentsWebViewClient26 extends ContentsWebViewClient24 {
    public ContentsWebViewClient26(Context context, ApiBridge bridge) {
        super(context, bridge);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Activity activity = bridge.host.getActivity();
        if (null != activity) {
            activity.recreate();
        }
        return true;
    }
}

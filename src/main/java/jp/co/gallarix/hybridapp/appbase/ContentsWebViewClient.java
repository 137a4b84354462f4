/*
 * Decides, for each navigation of the contents WebView, whether it stays in the WebView or leaves
 * through an ACTION_VIEW intent, and applies per-page settings once a page finishes.
 * shouldOverrideUrlLoading looks only at the scheme. onPageFinished strips the localhost part of
 * the URL through the shared ContentsManager, finds the first page rule that matches, and posts a
 * SettingsApplyRunnable to the activity's UI thread.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Navigation policy of the contents WebView. URLs with an external scheme go to another app
 * through an activity and every other URL loads in the WebView. A URL that activity hands back
 * (WebViewResultHandler posts it to resultUrl) is loaded in the WebView. Each started and finished
 * page feeds the bridge's urlLiveData, and a finished page gets the settings of its page rule.
 */
public class ContentsWebViewClient extends WebViewClient {
    /**
     * Compared with equals against the parsed scheme, so case matters.
     */
    public static final String[] externalSchemes = {"tel", "mailto", "sms", "smsto", "geo", "market"};

    public final Context context;
    public final ApiBridge bridge;
    public final MutableLiveData<String> resultUrl = new MutableLiveData<>();

    public ContentsWebViewClient(Context context, ApiBridge bridge) {
        this.context = context;
        this.bridge = bridge;
        // null (cancelled, or no URL handed back) leaves the page as it is
        resultUrl.observe(bridge.lifecycleOwner, url -> {
            if (null != url) {
                bridge.webView.loadUrl(url);
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A relative URL has a null scheme, is not in the list, and stays in the WebView.
        if (!Arrays.asList(externalSchemes).contains(uri.getScheme())) {
            return false;
        }
        try {
            // An external URL is never loaded by the WebView: true is returned whether or not an
            // app took the intent.
            bridge.handleActivityResult(new Intent(Intent.ACTION_VIEW, uri), new WebViewResultHandler(this, 0));
        } catch (ActivityNotFoundException e) {
            // no app takes the scheme: the page stays where it is
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Set on both start and finish, so observers see a redirect's final URL once the page
        // finishes.
        bridge.urlLiveData.setValue(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        bridge.urlLiveData.setValue(url);
        BaseActivity activity = bridge.host.getBaseActivity();
        // Without an activity no settings are applied, but the URL has still been published.
        if (null == activity) return;

        // The first page rule whose pattern is found in the URL applies; without one the zoom is
        // kept, the orientation is unspecified and the screen may turn off.
        Integer textZoom = null;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        boolean keepScreenOn = false;
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // A null path from stripLocalhostUrl skips the rules, so the defaults above apply.
        String path = contentsManager.stripLocalhostUrl(url);
        ContentsConfig config = contentsManager.config;
        if (null != config && null != path) {
            for (ContentsConfig.PageRule rule : config.pageRules) {
                // find searches anywhere in the path: "^/game/" matches "/game/play.html", and
                // "game" matches "/my-game.html" too.
                if (rule.urlPattern.matcher(path).find()) {
                    textZoom = rule.textZoom;
                    orientation = rule.orientation;
                    keepScreenOn = rule.keepScreenOn;
                    break;
                }
            }
        }
        // The settings are applied through the activity's UI thread; onPageFinished already runs
        // there, so runOnUiThread runs them at once.
        activity.runOnUiThread(new SettingsApplyRunnable(textZoom, view, activity, url, orientation, keepScreenOn));
    }
}

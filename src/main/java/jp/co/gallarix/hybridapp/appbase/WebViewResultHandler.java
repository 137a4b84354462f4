/*
 * Posts the outcome of a launched activity to the web view client's resultUrl: index 0 posts the
 * returned data URI as a string, and index 1 always posts null.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

public final class WebViewResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final ContentsWebViewClient client;
    public final int index;

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        int i = this.index;
        ContentsWebViewClient contentsWebViewClient = this.client;
        String url = null;
        switch (i) {
            case 0:
                // Index 0 posts for every result code; a result other than RESULT_OK, a missing
                // intent or an intent without data all post null.
                if (Activity.RESULT_OK == activityResult.getResultCode()) {
                    Intent intent = activityResult.getData();
                    if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            url = data.toString();
                        }
                    }
                }
                contentsWebViewClient.resultUrl.postValue(url);
                return;
            default:
                contentsWebViewClient.resultUrl.postValue(null);
                return;
        }
    }

    public WebViewResultHandler(ContentsWebViewClient client, int index) {
        this.index = index;
        this.client = client;
    }
}

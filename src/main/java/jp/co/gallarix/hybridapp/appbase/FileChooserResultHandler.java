/*
 * Delivers the outcome of a launched activity to the chrome client of a new-window web view client
 * by posting a URL string or null to its resultUrl. Index 0 reads the data URI from the returned
 * intent, and index 1 posts null whatever the result holds.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import java.util.Objects;

public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int index;
    public final NewWindowWebViewClient windowClient;

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        String url = null;
        NewWindowWebViewClient windowClient = this.windowClient;
        switch (this.index) {
            case 0:
                // On a result code other than RESULT_OK, index 0 posts nothing, unlike index 1, which
                // always posts null.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = activityResult.getData();
                    // A missing intent posts null, but an intent with no data URI makes
                    // requireNonNull throw a NullPointerException before anything is posted.
                    if (intent != null) {
                        Uri data = intent.getData();
                        Objects.requireNonNull(data);
                        url = data.toString();
                    }
                    windowClient.chromeClient.resultUrl.postValue(url);
                }
                return;
            default:
                windowClient.chromeClient.resultUrl.postValue(null);
                return;
        }
    }

    public FileChooserResultHandler(NewWindowWebViewClient windowClient, int index) {
        this.index = index;
        this.windowClient = windowClient;
    }
}

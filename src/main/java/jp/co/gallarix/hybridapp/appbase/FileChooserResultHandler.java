package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.net.Uri;

import j$.util.Objects;

import e.a_2;

public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int index;
    public final ContentsWebChromeClient$1 observer;

    @Override
    public final void onActivityResult(a_2 activityResult) {
        int i = this.index;
        String str = null;
        ContentsWebChromeClient$1 chromeClient = this.observer;
        switch (i) {
            case 0:
                int requestCode = ContentsWebChromeClient$1.requestCode;
                // -1 is RESULT_OK. On any other code index 0 posts nothing, unlike index 1, which
                // always posts null.
                if (activityResult.J == -1) {
                    Intent intent = activityResult.K;
                    if (intent != null) {
                        Uri data = intent.getData();
                        // A successful intent without data throws here instead of posting null. OK
                        // with no intent posts null.
                        Objects.requireNonNull(data);
                        str = data.toString();
                    }
                    chromeClient.client.resultUrl.j(str);
                }
                return;
            default:
                chromeClient.client.resultUrl.j(null);
                return;
        }
    }

    public FileChooserResultHandler(ContentsWebChromeClient$1 chromeClient, int i) {
        this.index = i;
        this.observer = chromeClient;
    }
}

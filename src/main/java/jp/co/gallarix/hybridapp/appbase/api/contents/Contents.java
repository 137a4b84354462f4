/*
 * Registers a single "install" method whose work ContentsInstallMethod does.
 * UpdateContentsCallback later answers that call from the outcome of the contents update.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.ContentsUpdateCallback;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Lets the page install a newer contents package; the page then reloads on the new contents.
 */
public final class Contents extends ApiExecutor {

    public Contents(Context context) {
        super(context);
        // Registered in the constructor, so the method exists before the page's first call.
        registerObjectArgsMethod("install", new ContentsInstallMethod(this));
    }

    /**
     * Answers the install call: success once the package is extracted and active, error 1001 when
     * it could not be opened or extracted.
     */
    public static final class UpdateContentsCallback implements ContentsUpdateCallback {
        public final Contents contents;
        public final String callbackId;

        public UpdateContentsCallback(Contents contents, String callbackId) {
            this.contents = contents;
            this.callbackId = callbackId;
        }

        @Override
        public void onUpdateSucceeded() {
            // Success carries no value.
            contents.dispatchEvent(callbackId);
        }

        @Override
        public void onUpdateFailed() {
            contents.sendErrorCode(callbackId, 1001);
        }
    }
}

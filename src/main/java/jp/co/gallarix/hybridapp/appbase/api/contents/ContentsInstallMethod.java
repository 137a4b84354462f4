/*
 * Handles a request to install a new contents package. It reads the target version, the source
 * path and an optional load URL from the arguments, then checks them against the ContentsManager
 * singleton's current version and the local file system. A failed check answers with an error code
 * (1 for bad arguments or a version that is not newer, 1000 for a missing file). A request that
 * passes every check is handed to the hosting BaseActivity's updateContents, which gets an
 * UpdateContentsCallback.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentsInstallMethod implements ApiExecutor.ObjectArgsMethod {
    public final Contents contents;

    public ContentsInstallMethod(final Contents contents) {
        this.contents = contents;
    }

    @Override
    public void invoke(final String callbackId, final JSONObject arguments) {
        final Context context = this.contents.context;
        final int version;
        final String source;
        final String loadUrl;
        try {
            version = JSONUtilities.readOptionalInt("version", arguments).get();
            source = JSONUtilities.readOptionalString("source", arguments).get();
            loadUrl = JSONUtilities.readOptionalString("loadUrl", arguments).orNull();
        }
        catch (JSONException | NoSuchElementException e) {
            // Malformed or missing arguments give error code 1, the same code as a version that is
            // not newer.
            this.contents.sendErrorCode(callbackId, 1);
            return;
        }

        final ContentsManager contentsManager = ContentsManager.getInstance();
        // Only a strictly newer version is accepted: with current version 3, a request for 3 or 2
        // gets error 1 and 4 goes on.
        if (contentsManager.currentVersion >= version) {
            this.contents.sendErrorCode(callbackId, 1);
            return;
        }

        // A source that cannot be resolved to a local path, or that resolves to a directory or a
        // file that does not exist, gets error 1000.
        final File contentsFile = contentsManager.resolveLocalPath(context, source, null);
        if (contentsFile == null) {
            this.contents.sendErrorCode(callbackId, 1000);
            return;
        }
        if (!contentsFile.exists() || contentsFile.isDirectory()) {
            this.contents.sendErrorCode(callbackId, 1000);
            return;
        }

        // A supplied loadUrl must parse as a Uri; an absent one passes through as null.
        if ((loadUrl != null) && (Uri.parse(loadUrl) == null)) {
            this.contents.sendErrorCode(callbackId, 1);
            return;
        }
        ((BaseActivity) context).updateContents(contentsFile, version, loadUrl, new Contents.UpdateContentsCallback(this.contents, callbackId));
    }
}

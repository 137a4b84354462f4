/*
 * Starts and cancels download, upload and unzip, keeping each running operation's state in fields
 * of Utilities. A start validates its arguments, refuses if its callback id field is already set,
 * stores the worker and callback id, then launches the worker. Results then reach the page through
 * Utilities as listener, which owns clearing those fields. The no-argument invoke cancels through
 * the stored worker and answers at once. Every bad-argument path falls out of the switch to one
 * error-1 reply at the end.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts and cancels the download, upload and unzip of Utilities, chosen by methodId: 0 download,
 * 1 upload, 2 cancelDownload, 3 cancelUpload, 4 unzip, 5 cancelUnzip. A start answers later
 * through the Utilities listener methods; error 1 is a bad argument, 3 an operation of that kind
 * already running (start) or none running (cancel).
 */
public final class UtilitiesMethodHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final Utilities utilities;
    public final int methodId;

    public UtilitiesMethodHandler(Utilities utilities, int methodId) {
        this.utilities = utilities;
        this.methodId = methodId;
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        // Resolves page-supplied paths to local files; a path it cannot resolve comes back null
        // and is treated as a bad argument.
        final ContentsManager contentsManager = ContentsManager.getInstance();
        try {
            switch (methodId) {
                case 0: {
                    URL source = Utilities.toHttpUrl(JSONUtilities.readOptionalString("source", args).get());
                    File destination = contentsManager.resolveLocalPath(utilities.context, JSONUtilities.readOptionalString("destination", args).get(), null);
                    JSONObject headers = JSONUtilities.readJsonObjectOption("headers", args).orNull();
                    // Headers given but not convertible to strings leave requestHeaders null while
                    // headers is not, and the check below rejects that case.
                    HashMap<String, String> requestHeaders = headers != null ? Utilities.toStringMap(headers) : null;
                    if (source == null || destination == null || (headers != null && requestHeaders == null)) {
                        // Break leaves the switch and reaches the single error-1 reply after it;
                        // return is used wherever another answer was already sent.
                        break;
                    }
                    // At most one download runs at a time. The busy check follows argument
                    // validation, so a malformed call gets 1 even while a download is running.
                    if (utilities.downloadCallbackId != null) {
                        utilities.sendErrorCode(callbackId, 3);
                        return;
                    }
                    HttpDownloader downloader = new HttpDownloader(source, requestHeaders, destination);
                    downloader.listener = utilities;
                    utilities.downloader = downloader;
                    // The listener, worker and callback id are stored before the download starts,
                    // so a download that ends quickly still finds the id to answer.
                    utilities.downloadCallbackId = callbackId;
                    // The downloader's own executor is only its cancel flag, so it runs on the API's pool.
                    utilities.executorService.execute(downloader);
                    return;
                }
                case 1: {
                    URL destination = Utilities.toHttpUrl(JSONUtilities.readOptionalString("destination", args).get());
                    JSONObject headers = JSONUtilities.readJsonObjectOption("headers", args).orNull();
                    HashMap<String, String> requestHeaders = headers != null ? Utilities.toStringMap(headers) : null;
                    // Files is required; its absence is caught below as a bad argument.
                    JSONArray fileArgs = (JSONArray) JSONUtilities.readJsonArrayOption("files", args).get();
                    ArrayList<HttpUploader.UploadFile> files = new ArrayList<>();
                    for (int i = 0; i < fileArgs.length(); i++) {
                        // parseUploadFile gives null for an entry it rejects, and contains(null)
                        // below turns any such entry into error 1; an empty array passes with no
                        // files.
                        files.add(utilities.parseUploadFile(fileArgs.getJSONObject(i)));
                    }
                    if (destination == null || (headers != null && requestHeaders == null) || files.contains(null)) {
                        break;
                    }
                    if (utilities.uploadCallbackId != null) {
                        utilities.sendErrorCode(callbackId, 3);
                        return;
                    }
                    HttpUploader uploader = new HttpUploader(destination, requestHeaders, files);
                    try {
                        // The request body is written to a temp file in the cache directory before
                        // the upload starts, on the calling thread.
                        uploader.writeBody(File.createTempFile("upload", ".tmp", utilities.context.getCacheDir()));
                    } catch (IOException e) {
                        // On a write failure the partial file is removed and no state is stored,
                        // so uploadCallbackId stays null and a new upload can start.
                        if (uploader.file != null) {
                            uploader.file.delete();
                        }
                        utilities.sendErrorCode(callbackId, 1001);
                        return;
                    }
                    uploader.listener = utilities;
                    utilities.uploader = uploader;
                    utilities.uploadCallbackId = callbackId;
                    // Unlike the download, the upload runs on the uploader's own executor.
                    uploader.executor.execute(uploader);
                    return;
                }
                // Selector 4 (unzip) and any other selector reaching this method take this path.
                default: {
                    File source = contentsManager.resolveLocalPath(utilities.context, JSONUtilities.readOptionalString("source", args).get(), null);
                    File destination = contentsManager.resolveLocalPath(utilities.context, JSONUtilities.readOptionalString("destination", args).get(), null);
                    if (source == null || destination == null) {
                        break;
                    }
                    // An unresolvable path is a bad argument (1), while a resolved path that is
                    // not an existing regular file gives 1000.
                    if (!source.isFile()) {
                        utilities.sendErrorCode(callbackId, 1000);
                        return;
                    }
                    if (utilities.unzipCallbackId != null) {
                        utilities.sendErrorCode(callbackId, 3);
                        return;
                    }
                    ZipExtractor extractor = new ZipExtractor();
                    // The archive is opened before any state is stored, so an unreadable archive
                    // (1001) leaves unzip free to be retried.
                    if (!extractor.open(source)) {
                        utilities.sendErrorCode(callbackId, 1001);
                        return;
                    }
                    utilities.zipExtractor = extractor;
                    utilities.unzipCallbackId = callbackId;
                    utilities.unzipSource = source;
                    utilities.unzipDestination = destination;
                    // The extractor holds Utilities only weakly, so a running extraction does not
                    // keep the API object alive.
                    extractor.listenerRef = new WeakReference<>(utilities);
                    // Started last, after the callback id, source and destination are stored where
                    // the listener reads them.
                    extractor.extract(destination);
                    return;
                }
            }
        } catch (JSONException | NoSuchElementException e) {
            // reported as a bad argument below
        }
        utilities.sendErrorCode(callbackId, 1);
    }

    @Override
    public void invoke(String callbackId) {
        // Each cancel checks the stored worker, not the callback id; e.g. selector 2 with no
        // downloader answers 3.
        if (methodId == 2 && utilities.downloader != null) {
            utilities.stopDownload();
        } else if (methodId == 3 && utilities.uploader != null) {
            utilities.stopUpload();
        } else if (methodId == 5 && utilities.zipExtractor != null) {
            // Only the extractor is cancelled here; clearing the unzip fields is left to the
            // listener path.
            utilities.zipExtractor.cancel();
        } else {
            utilities.sendErrorCode(callbackId, 3);
            return;
        }
        // Success means the stop was requested; the cancelled operation's own callback is answered
        // separately.
        utilities.dispatchEvent(callbackId);
    }
}

/*
 * Exposes download, upload and unzip as methods registered with the ApiExecutor base, and turns
 * the workers' listener callbacks into events for the caller. At most one job of each kind is
 * tracked, in the downloader, uploader and zipExtractor fields, each with its own callback ID.
 * Progress goes out through notifyEvent, using one reused map per kind. When a job ends, the
 * result goes to the stored callback ID through dispatchEvent on success or sendErrorCode
 * otherwise, and then the worker and the ID are cleared. Cancelling shuts down a transfer's
 * executor or calls cancel on the extractor.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utilities extends ApiExecutor implements HttpDownloader.Listener, HttpUploader.Listener, ZipExtractorListener {
    public String downloadCallbackId;
    public HttpUploader uploader;
    public String uploadCallbackId;
    public ZipExtractor zipExtractor;
    public String unzipCallbackId;
    public File unzipSource;
    public File unzipDestination;
    public HttpDownloader downloader;
    /**
     * The same map object is passed to every notifyEvent call of its kind and is then changed in
     * place by later events.
     */
    public final HashMap<String, Object> downloadProgressMap = new HashMap<>();
    public final HashMap<String, Object> uploadProgressMap = new HashMap<>();
    public final HashMap<String, Object> unzipProgressMap = new HashMap<>();

    public Utilities(Context context) {
        super(context);
        // Each registered name gets its own handler index, 0 to 5; changing an index changes what
        // that name runs.
        registerObjectArgsMethod("download", new UtilitiesMethodHandler(this, 0));
        registerNoArgMethod("cancelDownload", new UtilitiesMethodHandler(this, 2));
        registerObjectArgsMethod("upload", new UtilitiesMethodHandler(this, 1));
        registerNoArgMethod("cancelUpload", new UtilitiesMethodHandler(this, 3));
        registerObjectArgsMethod("unzip", new UtilitiesMethodHandler(this, 4));
        registerNoArgMethod("cancelUnzip", new UtilitiesMethodHandler(this, 5));
    }

    /**
     * Returns null as soon as any value is not a String, so {"a":"x","b":5} gives null and the
     * partial map is dropped. An empty object gives an empty map.
     */
    public static HashMap<String, String> toStringMap(JSONObject jsonObject) {
        HashMap<String, String> stringMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = jsonObject.get(key);
                if (!(value instanceof String)) {
                    return null;
                }
                stringMap.put(key, (String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return stringMap;
    }

    public static URL toHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme)) {
                if (!"https".equalsIgnoreCase(scheme)) {
                    return null;
                }
            }
            return uri.toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * Shutting down the executor sends the cancel; the reference is dropped, but
     * downloadCallbackId is left set.
     */
    public final void stopDownload() {
        HttpDownloader httpDownloader = this.downloader;
        if (httpDownloader != null) {
            if (!httpDownloader.executor.isShutdown()) {
                httpDownloader.executor.shutdown();
            }
            this.downloader = null;
        }
    }

    /**
     * The running upload then ends as CANCELLED, and its onUploadFinished still reports error 1003
     * to uploadCallbackId, which this method leaves set.
     */
    public final void stopUpload() {
        HttpUploader httpUploader = this.uploader;
        if (httpUploader != null) {
            if (!httpUploader.executor.isShutdown()) {
                httpUploader.executor.shutdown();
            }
            this.uploader = null;
        }
    }

    /**
     * Builds one UploadFile from path or data, plus name, filename, contentType and base64.
     * Returns null if a field read fails, if neither path nor data is given, or if path does not
     * resolve to an existing regular file. When both are given, path wins.
     */
    public final HttpUploader.UploadFile parseUploadFile(JSONObject jsonObject) {
        File file = null;
        String path;
        String data;
        String name;
        String filename;
        String contentType;
        boolean base64;
        try {
            path = JSONUtilities.readOptionalString("path", jsonObject).orNull();
            data = JSONUtilities.readOptionalString("data", jsonObject).orNull();
            name = JSONUtilities.readOptionalString("name", jsonObject).orNull();
            filename = JSONUtilities.readOptionalString("filename", jsonObject).orNull();
            contentType = JSONUtilities.readOptionalString("contentType", jsonObject).orNull();
            // base64 defaults to false when absent.
            base64 = JSONUtilities.readBooleanOrDefault(jsonObject, "base64", Boolean.FALSE).get();
        } catch (JSONException | NoSuchElementException e) {
            return null;
        }
        byte[] bytes;
        if (path != null) {
            file = ContentsManager.getInstance().resolveLocalPath(this.context, path, null);
            if (file == null || !file.isFile()) {
                return null;
            }
            bytes = null;
        } else {
            if (data == null) {
                return null;
            }
            // The text is encoded with the platform default charset.
            bytes = data.getBytes();
        }
        HttpUploader.TransferEncoding transferEncoding = base64 ? HttpUploader.TransferEncoding.BASE64 : HttpUploader.TransferEncoding.BINARY;
        HttpUploader.UploadFile uploadFile = new HttpUploader.UploadFile();
        uploadFile.file = file;
        uploadFile.data = bytes;
        uploadFile.name = name;
        uploadFile.filename = filename;
        uploadFile.contentType = contentType;
        uploadFile.transferEncoding = transferEncoding;
        return uploadFile;
    }

    @Override
    public final void onUploadProgress(HttpUploader httpUploader, long current, long length) {
        // length is set only here, so the start event for the same upload has no length key.
        this.uploadProgressMap.put("destination", httpUploader.url.toString());
        this.uploadProgressMap.put("current", current);
        this.uploadProgressMap.put("length", length);
        notifyEvent("onUploadProgress", this.uploadProgressMap);
    }

    @Override
    public final void onUploadFinished(HttpUploader httpUploader, HttpUploader.ResultCode resultCode) {
        // headers and response are added only when non-null, so a caller must allow for either key
        // being missing.
        if (HttpUploader.ResultCode.SUCCESS == resultCode) {
            HashMap<String, Object> resultMap = new HashMap<>();
            resultMap.put("destination", httpUploader.url.toString());
            resultMap.put("httpStatus", httpUploader.responseCode);
            if (httpUploader.responseHeaders != null) {
                resultMap.put("headers", httpUploader.responseHeaders);
            }
            if (httpUploader.responseBody != null) {
                resultMap.put("response", httpUploader.responseBody);
            }
            dispatchEvent(this.uploadCallbackId, resultMap);
        } else {
            // CANCELLED -> 1003, AUTH_ERROR -> 1004, IO_ERROR -> 1001, TIMEOUT -> 1002, otherwise 1005
            int ordinal = resultCode.ordinal();
            // Depends on the declaration order of HttpUploader.ResultCode; reordering its
            // constants changes the codes sent.
            int errorCode = ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? 1005 : 1002 : 1001 : 1004 : 1003;
            sendErrorCode(this.uploadCallbackId, errorCode);
        }
        // Cleared after either outcome, so the next upload starts without a stale worker or
        // callback ID.
        this.uploader = null;
        this.uploadCallbackId = null;
    }

    @Override
    public final void onUnzipStarted() {
        // Cleared once per job so that keys from an earlier unzip do not reach this job's first
        // progress event.
        this.unzipProgressMap.clear();
    }

    @Override
    public final void onUnzipProgress(File source, File destination, int total, int current) {
        // A source key is added only when ContentsManager returns a path for the file; that path
        // is sent as a file: URI.
        File publicSource = ContentsManager.getInstance().toContentsRelativePath(this.context, source);
        if (publicSource != null) {
            this.unzipProgressMap.put("source", Uri.fromFile(publicSource).toString());
        }
        File publicDestination = ContentsManager.getInstance().toContentsRelativePath(this.context, destination);
        if (publicDestination != null) {
            this.unzipProgressMap.put("destination", Uri.fromFile(publicDestination).toString());
        }
        // The map is not cleared per event. If toContentsRelativePath returns null, the source or
        // destination from an earlier event stays in it.
        this.unzipProgressMap.put("current", current);
        this.unzipProgressMap.put("total", total);
        notifyEvent("onUnzipProgress", this.unzipProgressMap);
    }

    @Override
    public final void onUnzipFinished(int result) {
        // 0 is the only success value; any other result gives error 1001.
        if (result == 0) {
            HashMap<String, Object> resultMap = new HashMap<>();
            File publicSource = ContentsManager.getInstance().toContentsRelativePath(this.context, this.unzipSource);
            if (publicSource != null) {
                resultMap.put("source", Uri.fromFile(publicSource).toString());
            }
            File publicDestination = ContentsManager.getInstance().toContentsRelativePath(this.context, this.unzipDestination);
            if (publicDestination != null) {
                resultMap.put("destination", Uri.fromFile(publicDestination).toString());
            }
            dispatchEvent(this.unzipCallbackId, resultMap);
        } else {
            sendErrorCode(this.unzipCallbackId, 1001);
        }
        // Cleared after either outcome, ready for the next unzip.
        this.zipExtractor = null;
        this.unzipCallbackId = null;
        this.unzipSource = null;
        this.unzipDestination = null;
    }

    @Override
    public final void onProgress(HttpDownloader httpDownloader, long current, long length) {
        // The map is changed in place, so the start event's keys stay in it, now with updated
        // values.
        this.downloadProgressMap.put("source", httpDownloader.url.toString());
        this.downloadProgressMap.put("current", current);
        this.downloadProgressMap.put("length", length);
        notifyEvent("onDownloadProgress", this.downloadProgressMap);
    }

    @Override
    public final void onFinish(HttpDownloader httpDownloader, HttpDownloader.ResultCode resultCode) {
        if (HttpDownloader.ResultCode.SUCCESS == resultCode) {
            HashMap<String, Object> resultMap = new HashMap<>();
            resultMap.put("source", httpDownloader.url.toString());
            resultMap.put("httpStatus", httpDownloader.responseCode);
            // length comes from the output file on disk, not from the response headers.
            resultMap.put("length", httpDownloader.outputFile.length());
            File publicFile = ContentsManager.getInstance().toContentsRelativePath(this.context, httpDownloader.outputFile);
            if (publicFile != null) {
                resultMap.put("destination", Uri.fromFile(publicFile).toString());
            }
            if (httpDownloader.responseHeaders != null) {
                resultMap.put("headers", httpDownloader.responseHeaders);
            }
            dispatchEvent(this.downloadCallbackId, resultMap);
        } else {
            // maps the result code's ordinal to the API error code
            int ordinal = resultCode.ordinal();
            // Ordinal 1 gives 1003, 2 gives 1004, 3 gives 1001, 4 gives 1002, and any other value,
            // 0 included, gives 1005. The result follows the declaration order of
            // HttpDownloader.ResultCode.
            int errorCode = ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? 1005 : 1002 : 1001 : 1004 : 1003;
            sendErrorCode(this.downloadCallbackId, errorCode);
        }
        this.downloader = null;
        this.downloadCallbackId = null;
    }

    @Override
    public final void onStart(HttpDownloader httpDownloader) {
        // The map is cleared so values from the last download are gone; the start event carries
        // current 0 and no length.
        this.downloadProgressMap.clear();
        this.downloadProgressMap.put("source", httpDownloader.url.toString());
        this.downloadProgressMap.put("current", 0);
        notifyEvent("onDownloadProgress", this.downloadProgressMap);
    }

    @Override
    public final void onUploadStarted(HttpUploader httpUploader) {
        // Same pattern as the download start, with the URL under destination instead of source.
        this.uploadProgressMap.clear();
        this.uploadProgressMap.put("destination", httpUploader.url.toString());
        this.uploadProgressMap.put("current", 0);
        notifyEvent("onUploadProgress", this.uploadProgressMap);
    }

    @Override
    public final void onStop() {
        // This cancels every running job. zipExtractor stays set here and is cleared only in
        // onUnzipFinished.
        stopDownload();
        stopUpload();
        ZipExtractor extractor = this.zipExtractor;
        if (extractor != null) {
            extractor.cancel();
        }
    }

    @Override
    public final void onStart() {
        // Same cancel sequence as onStop, so any job left running also ends when this is called.
        stopDownload();
        stopUpload();
        ZipExtractor extractor = this.zipExtractor;
        if (extractor != null) {
            extractor.cancel();
        }
    }
}

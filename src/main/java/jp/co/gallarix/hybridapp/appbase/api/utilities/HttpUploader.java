/*
 * Sends a multipart/form-data upload over HTTP and reports progress and outcome to a Listener.
 * writeBody must be called first: it picks the boundary and writes every part into a body file.
 * run later streams that file to the URL, with the same boundary in the Content-Type header, then
 * deletes it. run reads the response status, headers and body into public fields and ends with one
 * onUploadFinished call. Cancelling is done by shutting down executor from outside; the send and
 * receive loops both check it before each buffer read, and run shuts it down itself when it ends.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance serves one upload: run deletes the body file, clears file and leaves executor shut
 * down.
 */
class HttpUploader implements Runnable {

    /**
     * One form-data part. When file is non-null its contents are streamed and data is ignored;
     * otherwise data is written. transferEncoding must be set, because writeBody reads its value
     * for every part.
     */
    public static class UploadFile {
        public File file;
        public byte[] data;
        public String name;
        public String filename;
        public String contentType;
        public TransferEncoding transferEncoding;
    }

    public enum HttpMethod {
        POST("POST"),
        PUT("PUT"),
        PATCH("PATCH");
        
        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }

    public interface Listener {
        void onUploadStarted(HttpUploader httpUploader);

        void onUploadFinished(HttpUploader httpUploader, ResultCode resultCode);

        void onUploadProgress(HttpUploader httpUploader, long current, long length);
    }

    public enum ResultCode {
        SUCCESS,
        CANCELLED,
        AUTH_ERROR,
        IO_ERROR,
        TIMEOUT
    }

    public enum TransferEncoding {
        BINARY("binary"),
        BASE64("base64");
        
        public final String value;

        TransferEncoding(String value) {
            this.value = value;
        }
    }

    /**
     * Used as the cancel flag: every loop in run treats isShutdown() as a cancel request.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by writeBody and read by run for the Content-Type header, so both must use the same
     * call's value.
     */
    public String boundary;
    public final URL url;
    public final Map<String, String> requestHeaders;
    public HashMap<String, String> responseHeaders;
    public int responseCode;
    public String responseBody;
    public final HttpMethod method;
    public final ArrayList<UploadFile> files;
    /**
     * Body file written by writeBody; run deletes it after an attempt to send it and sets this
     * back to null.
     */
    public File file = null;
    /**
     * Shared by writeBody and run, so the two must not run at the same time.
     */
    public final byte[] buffer = new byte[4096];
    public Listener listener;

    public HttpUploader(URL url, HashMap<String, String> requestHeaders, ArrayList<UploadFile> files) {
        this.url = url;
        this.requestHeaders = requestHeaders;
        // This constructor always sets POST.
        this.method = HttpMethod.POST;
        this.files = files;
    }

    /**
     * Writes files as a multipart/form-data body into body under a new boundary and keeps it as
     * the request body. A file part marked base64 is encoded here; data parts are sent as given.
     */
    public final void writeBody(File body) throws IOException {
        // A fresh random UUID for each body makes it unlikely that the boundary also appears
        // inside a part's bytes.
        boundary = UUID.randomUUID().toString();
        file = body;
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(body))) {
            for (UploadFile part : files) {
                // Example: name "photo", filename "a.jpg", contentType null, BINARY gives
                // --<boundary>, then Content-Disposition: form-data; name="photo";
                // filename="a.jpg", then Content-Type: application/octet-stream, then
                // Content-Transfer-Encoding: binary, each on its own CRLF-ended line, followed by
                // a blank line.
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data"
                        + (part.name != null ? "; name=\"" + part.name + "\"" : "")
                        + (part.filename != null ? "; filename=\"" + part.filename + "\"" : "")
                        + "\r\nContent-Type: " + (part.contentType != null ? part.contentType : "application/octet-stream")
                        + "\r\nContent-Transfer-Encoding: " + part.transferEncoding.value + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                if (part.file == null) {
                    output.write(part.data);
                } else {
                    // For BASE64 the bytes pass through a Base64OutputStream wrapped around
                    // output. NO_WRAP writes one unbroken line. NO_CLOSE lets try-with-resources
                    // close the encoder, which flushes the last padded group, without closing
                    // output, which later parts still need.
                    try (InputStream input = new FileInputStream(part.file);
                         OutputStream partOutput = TransferEncoding.BASE64 == part.transferEncoding
                                 ? new Base64OutputStream(output, Base64.NO_WRAP | Base64.NO_CLOSE) : null) {
                        // read returns -1 at end of file, which ends the copy.
                        for (int read; (read = input.read(buffer)) >= 0; ) {
                            (partOutput != null ? partOutput : output).write(buffer, 0, read);
                        }
                    }
                }
                // The CRLF ends this part's data before the next delimiter line.
                output.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter is the boundary with a trailing "--"; it ends the body.
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            // openConnection can return a non-HTTP connection, such as for a file: URL. Then
            // connection stays null and the upload ends as IO_ERROR without onUploadStarted.
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                connection = (HttpURLConnection) urlConnection;
                try {
                    connection.setRequestMethod(method.value);
                } catch (IOException e) {
                    // keep the connection's default method
                }
            }
        } catch (IOException e) {
            // no connection could be opened
        }
        // Default outcome: every path that never overwrites it reports IO_ERROR, including a
        // failed connection or a failed response read.
        ResultCode resultCode = ResultCode.IO_ERROR;
        if (connection != null) {
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Caller headers are applied after the multipart Content-Type, so a caller entry named
            // Content-Type replaces it. All headers must be set before getOutputStream or
            // getResponseCode connects.
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The listener field is public and mutable, so a local copy makes the null check and
            // the call use the same object.
            Listener startListener = listener;
            if (startListener != null) {
                startListener.onUploadStarted(this);
            }
            // send the prepared request body, if any
            ResultCode sendResult;
            // Without writeBody, file is null and nothing is sent. The request then goes out
            // without a body and the response is still read.
            if (file != null) {
                if (!file.exists()) {
                    sendResult = ResultCode.IO_ERROR;
                } else {
                    long length = file.length();
                    connection.setDoOutput(true);
                    // Fixed-length mode streams the body instead of buffering it all in memory,
                    // and requires exactly length bytes to be written.
                    connection.setFixedLengthStreamingMode(length);
                    try (FileInputStream input = new FileInputStream(file);
                         OutputStream output = connection.getOutputStream()) {
                        long sent = 0L;
                        while (true) {
                            // Checked before every read, so a cancel takes effect within one
                            // 4096-byte buffer.
                            if (executor.isShutdown()) {
                                sendResult = ResultCode.CANCELLED;
                                break;
                            }
                            int read = input.read(buffer);
                            if (read < 0) {
                                sendResult = ResultCode.SUCCESS;
                                break;
                            }
                            output.write(buffer, 0, read);
                            sent += read;
                            Listener progressListener = listener;
                            if (progressListener != null) {
                                // Example: a 10000-byte body reports (4096, 10000), then (8192,
                                // 10000), then (10000, 10000).
                                progressListener.onUploadProgress(this, sent, length);
                            }
                        }
                        output.flush();
                    } catch (SocketTimeoutException e) {
                        sendResult = ResultCode.TIMEOUT;
                    } catch (SecurityException | IOException e) {
                        // A cancelled body is short of its fixed length, so closing the stream throws.
                        sendResult = executor.isShutdown() ? ResultCode.CANCELLED : ResultCode.IO_ERROR;
                    }
                    // Reached after success, cancel, timeout or error alike, since the catch
                    // blocks do not rethrow.
                    file.delete();
                    file = null;
                }
            } else {
                sendResult = ResultCode.SUCCESS;
            }
            // The response is read only if the whole body was sent, or if there was no body.
            if (ResultCode.SUCCESS == sendResult) {
                boolean connected;
                try {
                    // getResponseCode connects if needed; if it throws, connected is false and the
                    // result stays IO_ERROR.
                    responseCode = connection.getResponseCode();
                    connection.getContentLength();
                    connection.getContentType();
                    connected = true;
                } catch (IOException e) {
                    connected = false;
                }
                if (connected) {
                    // read the response body from the error stream if present, else from the input stream
                    try {
                        boolean cancelled = false;
                        // getErrorStream is non-null only for an error status that has a body;
                        // otherwise getInputStream is opened. For an error status with no body,
                        // getInputStream throws, which leaves IO_ERROR.
                        try (InputStream errorStream = connection.getErrorStream();
                             InputStream inputStream = errorStream == null ? connection.getInputStream() : null;
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            Map<String, List<String>> headerFields = connection.getHeaderFields();
                            if (headerFields != null) {
                                responseHeaders = new HashMap<>();
                                // A null key stands for the status line and is skipped. For a
                                // repeated header each put overwrites the previous one, so only
                                // the last value in its list is kept.
                                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                                    String key = entry.getKey();
                                    if (key != null) {
                                        for (String value : entry.getValue()) {
                                            responseHeaders.put(key, value);
                                        }
                                    }
                                }
                            }
                            while (true) {
                                // On cancel the loop stops before finishing, so responseBody is
                                // not set.
                                if (executor.isShutdown()) {
                                    cancelled = true;
                                    break;
                                }
                                int read;
                                if (errorStream != null) {
                                    read = errorStream.read(buffer);
                                } else {
                                    read = inputStream.read(buffer);
                                }
                                if (read < 0) {
                                    output.flush();
                                    // Decoded as UTF-8 whatever charset the response declares.
                                    responseBody = new String(output.toByteArray(), StandardCharsets.UTF_8);
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                        // Reached only if the stream block completes; an IOException skips it and
                        // leaves IO_ERROR.
                        resultCode = cancelled ? ResultCode.CANCELLED : ResultCode.SUCCESS;
                    } catch (IOException e) {
                        // reported as IO_ERROR
                    }
                    // Example: 403 with the body read gives SUCCESS, which becomes AUTH_ERROR. A
                    // 401 whose body read threw goes from IO_ERROR to AUTH_ERROR. Only CANCELLED
                    // is kept as it is.
                    if (ResultCode.CANCELLED != resultCode
                            && (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_PROXY_AUTH)) {
                        resultCode = ResultCode.AUTH_ERROR;
                    }
                }
            } else {
                // A send failure is passed on unchanged: CANCELLED, TIMEOUT or IO_ERROR.
                resultCode = sendResult;
            }
        }
        // Runs on every path, including when no connection was opened.
        Listener finishListener = listener;
        if (finishListener != null) {
            finishListener.onUploadFinished(this, resultCode);
        }
        // After this, isShutdown is true, the same state a cancel leaves behind.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}

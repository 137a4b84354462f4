/*
 * Downloads one URL into a file on whatever thread calls run, reporting start, progress and a
 * final ResultCode to an optional Listener. The status code, response headers and Content-Length
 * are kept in public fields, so the listener can read them from the downloader it is handed. The
 * executor runs no tasks here: its shutdown state is the cancel flag polled before each chunk, and
 * run shuts it down at the end. A second call to run therefore ends as CANCELLED once a connection
 * is open.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpDownloader implements Runnable {

    public enum HttpMethod {

        GET,

        POST,

        PUT;
    }

    public enum ResultCode {

        SUCCESS,

        CANCELLED,

        // 認証エラー
        AUTH_ERROR,

        // ネットワークを含む通信中のエラー
        IO_ERROR,

        // タイムアウト
        TIMEOUT,
    }

    /**
     * Reused for every chunk, so an instance supports only one run at a time.
     */
    public final byte[] buffer = new byte[4096];

    // 完了時に呼び出すリスナ
    public Listener listener;

    // 指定URL
    public final URL url;

    // ヘッダ（任意）
    public final Map requestHeaders;

    // 通信結果を保存するファイル
    public final File outputFile;

    // HTTPレスポンスコード
    public int responseCode;

    // HTTPレスポンスヘッダ
    public HashMap responseHeaders;

    // HTTPレスポンスヘッダ: Content-Length
    public long contentLength;

    /**
     * Used as a cancel flag: shutting it down from elsewhere stops the read loop with CANCELLED.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * listener is not a constructor argument; it must be set before run for onStart to be seen.
     */
    public HttpDownloader(URL url, HashMap requestHeaders, File outputFile) {
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.outputFile = outputFile;
    }

    @Override
    final public void run() {

        // 通信結果のコード
        ResultCode finalResult = ResultCode.SUCCESS;

        // HttpURLConnection
        HttpURLConnection conn = null;

        try {
            // HTTP接続を開く
            URLConnection connection = this.url.openConnection();
            // A connection that is not HTTP, such as a file URL, leaves conn null and ends as
            // IO_ERROR, with onFinish as the only listener call.
            if (connection instanceof HttpURLConnection) {
                conn = (HttpURLConnection) connection;
            }
        } catch (IOException e) {
            conn = null;
        }

        if (conn == null) {
            // HTTP接続を開けなかった場合は通信エラー
            finalResult = ResultCode.IO_ERROR;
        } else {
            // キャッシュの書き出しはしない
            conn.setUseCaches(false);
            // inputを有効にする
            conn.setDoInput(true);

            // ヘッダ情報を設定
            if (this.requestHeaders != null) {
                // Every key and value must be a String, because both are cast as they are.
                final Set<Map.Entry> headers = this.requestHeaders.entrySet();

                for (Map.Entry header : headers) {
                    conn.setRequestProperty((String)header.getKey(), (String)header.getValue());
                }
            }

            // Download
            Listener listener = this.listener;

            if (listener != null) {
                listener.onStart(this);
            }

            // Running total passed to onProgress.
            long totalBytes = 0;

            // a InputStream to the input from HttpURLConnection
            InputStream is = null;
            BufferedInputStream bis = null;

            // a OutputStream to the outputFile
            OutputStream os = null;
            BufferedOutputStream bos = null;

            // responseCode stays 0 if getResponseCode throws, so the auth check below then does
            // not apply.
            try {
                // ステータスコードをセットする
                this.responseCode = conn.getResponseCode();
                // コンテンツサイズを取得する
                this.contentLength = conn.getContentLength();
                // コンテンツタイプを取得する
                conn.getContentType();

                // レスポンスヘッダの取得
                Map<String, List<String>> headerFields = conn.getHeaderFields();

                // A header with several values keeps only the last, since each value overwrites
                // the same key; the null key, which holds the status line, is skipped.
                if (headerFields != null) {
                    this.responseHeaders = new HashMap<>();

                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                        String key = entry.getKey();

                        if (key != null) {
                            for (String value : entry.getValue()) {
                                this.responseHeaders.put(key, value);
                            }
                        }
                    }
                }

                is = conn.getErrorStream();
                // getErrorStream is tried first, so the body of an error response, when there is
                // one, is saved to outputFile the same way as a success body.
                if (is == null) {
                    // エラーストリームがnullの場合は通常の入力ストリームを使う
                    is = conn.getInputStream();
                }
                bis = new BufferedInputStream(is, 4096);
                // チャンクしたデータ
                int size;

                os = new FileOutputStream(outputFile);
                bos = new BufferedOutputStream(os, 4096);

                // ファイルデータの取得を開始
                for (;;) {
                    // Checked before each read, so after a shutdown no further chunk is written,
                    // and the partial file is deleted below.
                    if (executor.isShutdown()) {
                        finalResult = ResultCode.CANCELLED;
                        break;
                    }
                    // バッファサイズ分までのデータを読み込む
                    // 読み込んだデータサイズが返る
                    size = bis.read(buffer);

                    // 読み込みバイトが0以上ならまだデータがある
                    // -1が返った場合はもうデータがないということなので処理終了
                    if (0 <= size) {

                        // bufferに読み込んだデータをファイルに書き込みをしていく
                        bos.write(buffer, 0, size);
                        // 取得したサイズを足していく
                        totalBytes += size;

                        // max is Content-Length, which is -1 when the server sends none. Example:
                        // a 10000-byte body reports progress 4096, 8192 and 10000 if every read
                        // fills the buffer.
                        Listener progressListener = this.listener;
                        if (progressListener != null) {
                            progressListener.onProgress(this, totalBytes, this.contentLength);
                        }
                    } else {
                        // もうデータがない場合は無限ループを抜ける
                        break;
                    }
                }

                // ファイルへのデータ書き込み完了
                bos.flush();

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is caught before IOException because it is a subclass of
                // it.
                finalResult = ResultCode.TIMEOUT;
            } catch (IOException e) {
                finalResult = ResultCode.IO_ERROR;
            } finally {
                // Closing the buffered streams also closes the file and connection streams under
                // them, before the file may be deleted below.
                if (bos != null) {
                    try {bos.close();} catch (IOException e) {}
                }
                if (bis != null) {
                    try {bis.close();} catch (IOException e) {}
                }
            }

            // Statuses 401, 403 and 407 override any other result, including CANCELLED or TIMEOUT,
            // and so also lead to the file being deleted.
            if (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || this.responseCode == HttpURLConnection.HTTP_FORBIDDEN || this.responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                finalResult = ResultCode.AUTH_ERROR;
            }

            // Any result other than success removes the partial or error file.
            if (ResultCode.SUCCESS != finalResult) {
                outputFile.delete();
            }
        }

        // onFinish is called on every path, including when no connection could be opened and
        // onStart never ran.
        if (this.listener != null) {
            this.listener.onFinish(this, finalResult);
        }

        // After this, any later isShutdown check on this instance reports cancellation.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Every callback runs on the thread executing run.
     */
    public interface Listener {

        void onStart(HttpDownloader downloader);

        void onFinish(HttpDownloader downloader, ResultCode resultCode);

        void onProgress(HttpDownloader downloader, long progress, long max);
    }
}

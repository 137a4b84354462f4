/*
 * Keeps one extracted content package per version and digest under the app's no-backup files
 * directory and serves the active one through a LocalContentsServer. beginUpdate hashes the ZIP,
 * picks a destination from pendingVersion and the digest, and starts ZipExtractor. onUnzipFinished
 * then promotes the pending version and digest to current, saves them to SharedPreferences, and
 * deletes every other package directory. The start methods build or resume the server from the
 * loaded config, and the lifecycle callbacks suspend it on background and resume it on foreground
 * through handler, so handler must be assigned before any of these run. The remaining helpers map
 * URLs and files between the local server, the app's storage roots and the contents directory.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZIP パッケージから展開したコンテンツと、それを配信するローカルサーバーを管理するクラスです。<br>
 */
public final class ContentsManager implements ZipExtractorListener, ApplicationLifecycleListener {
    /**
     * ZIP展開の進行状態を管理するための列挙型です。<br>
     */
    public enum ContentsState {
        /**
         * 初期状態です。<br>
         */
        INIT,

        /**
         * ZIP 展開の実行中です。<br>
         */
        EXTRACTING,

        /**
         * ZIP 展開に失敗した状態です。<br>
         */
        EXTRACT_ERROR,

        /**
         * ZIP 展開に成功した状態です。<br>
         */
        READY
    }

    /**
     * Both fields point to the same single instance, which the JVM creates when this nested class
     * is first initialized, normally on the first getInstance call.
     */
    public static final class InstanceHolder {
        public static final ContentsManager instance = new ContentsManager();
        public static final ContentsManager INSTANCE = instance;
    }

    /**
     * beginUpdate reads this value as-is to build the extraction directory, so callers set it
     * before calling beginUpdate. onUnzipFinished copies it to currentVersion on success and
     * always resets it to -1.
     */
    public int pendingVersion = -1;
    /**
     * Lowercase hex SHA digest of the ZIP being installed, used as the last path segment of the
     * extraction directory; cleared in onUnzipFinished.
     */
    public String pendingDigest;
    public File pendingDir;
    /**
     * 現在展開されているコンテンツのバージョンです。<br>
     * -1は無効なバージョンです。
     */
    public int currentVersion = -1;
    /**
     * 現在展開されているコンテンツのダイジェストです。<br>
     */
    public String currentDigest;
    /**
     * バージョン 28 のコンテンツとして有効なダイジェストです。
     */
    public String legacyDigest;

    /**
     * 現在展開されているコンテンツのコンフィグです。<br>
     * コンフィグが読み込まれていない場合は null になります。<br>
     */
    public ContentsConfig config = null;

    /**
     * Whatever the extraction result, onUnzipFinished deletes this file and clears the field.
     */
    public File tempFile;
    /**
     * A weak reference, so the activity can be collected during a long extraction; onUnzipFinished
     * saves and prunes only if the activity is still reachable.
     */
    public WeakReference activityRef;
    public ZipExtractor zipExtractor;
    public ContentsUpdateCallback updateCallback;

    // ローカルファイル提供用サーバ
    public LocalContentsServer server;
    /**
     * Stays 0 while no server is running. stripLocalhostUrl compares URL ports against this value,
     * and onApplicationForeground uses it to detect a port change.
     */
    public int serverPort = 0;
    /**
     * URL に該当するルールが無い場合やコンフィグが無い場合に使うデフォルト値です。<br>
     */
    public int defaultBarColor;

    public ContentsState state = ContentsState.INIT;

    /**
     * Guards server in the start, stop and URL methods and in stopServerTask. startServerInternal
     * takes no lock itself and relies on its two callers holding it.
     */
    public final Object lock = new Object();

    /**
     * Holds WeakReferences to ContentsManagerListener and is synchronized on itself while
     * iterated; cleared references are skipped, not removed.
     */
    public final ArrayList listeners = new ArrayList();
    public Handler handler;

    /**
     * Suspends rather than closes, so startServer or onApplicationForeground can resume the same
     * server. Every start or stop path removes this task first, so a pending suspend never hits a
     * newly built server.
     */
    public final Runnable stopServerTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (server != null) {
                    server.suspend();
                }
            }
        }
    };

    /**
     * インスタンスを取得します。<br>
     * @return インスタンス
     */
    public static ContentsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 指定のZIPファイルからコンテンツの展開を開始します。<br>
     * @param activity 呼び出し元のアクティビティ
     * @param file ZIPパッケージのファイル
     * @param callback 展開完了時に実行されるコールバック
     * @return 展開を開始した場合は true
     */
    public boolean beginUpdate(final BaseActivity activity, final File file, final ContentsUpdateCallback callback) {
        // Replaces any previous extractor. On an open or hash failure the method returns false
        // before the callback, activity or state change.
        zipExtractor = new ZipExtractor();
        if (!zipExtractor.open(file)) {
            return false;
        }

        // ZIPからダイジェスト用のハッシュを計算する
        SHA sha = new SHA();
        // The digest covers the whole ZIP file, so two packages with the same version but
        // different bytes land in different directories.
        byte[] digest = sha.digest(file);
        if (digest == null) {
            return false;
        }
        // Each byte becomes two lowercase hex characters, because %02x formats a byte as an
        // unsigned value: byte -1 gives "ff" and byte 10 gives "0a", so a 32-byte digest yields 64
        // characters.
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            builder.append(String.format("%02x", b));
        }
        pendingDigest = builder.toString();

        this.updateCallback = callback;

        // 展開先のディレクトリを設定する
        pendingDir = getVersionDirectory(pendingVersion, activity, pendingDigest);

        activityRef = new WeakReference(activity);
        // The listener is registered before extract, so completion is reported to onUnzipFinished.
        zipExtractor.listenerRef = new WeakReference<>(this);
        zipExtractor.extract(pendingDir);
        setState(ContentsManager.ContentsState.EXTRACTING);
        return true;
    }

    /**
     * 設定済みのHTTPサーバーを起動します。<br>
     * @return ポート番号
     */
    public int startServer(Context context) {
        // Resuming or reusing the existing server keeps the same instance. A new one is built only
        // when there is no server or it is neither suspended nor open.
        synchronized (lock) {
            // 中断中のサーバーがあれば再開し、開いているサーバーがあればそのポートを返す
            if ((server != null)) {
                if (server.isSuspended()) {
                    serverPort = server.resume();
                    return serverPort;
                } else if (server.isOpen()) {
                    // 閉じられていないServerSocketを見付けた場合の処理
                    serverPort = server.getPort();
                    return serverPort;
                }
            }
            // Requests port 0 rather than a specific port, unlike reuseOrStartServer.
            return startServerInternal(context, 0);
        }
    }

    /**
     * 指定のポートのサーバーがあれば再利用し、無ければHTTPサーバーを起動します。<br>
     * @return ポート番号
     */
    public int reuseOrStartServer(Context context, int port) {
        // Reuses the server only when its port equals the requested one. For example, with a
        // server suspended on 8080, a request for 8080 resumes it, while a request for 9000 makes
        // startServerInternal close it and build a new server asking for 9000.
        synchronized (lock) {
            // 指定のポートのサーバーがあれば再利用する
            if (server != null) {
                // This local shadows the field, which is why the assignments below use
                // this.serverPort.
                int serverPort = server.getPort();
                if (server.isSuspended()) {
                    if (port == serverPort) {
                        this.serverPort = port;
                        return server.resume();
                    }
                } else if (server.isOpen()) {
                    // 閉じられていないServerSocketを見付けた場合の処理
                    if (port == serverPort) {
                        this.serverPort = port;
                        return port;
                    }
                }
            }
            return startServerInternal(context, port);
        }
    }

    /**
     * 設定済みのHTTPサーバーを起動します。<br>
     * @return ポート番号
     */
    public int startServerInternal(Context context, int port) {
        // Cancels any pending suspend, then closes and drops the old server and zeroes serverPort
        // first. As a result, every early return below (0 for no contents or no config, -1 for a
        // failure) leaves no server behind.
        handler.removeCallbacks(stopServerTask);
        if (server != null) {
            if (server.isOpen()) {
                server.close();
            }
            server = null;
        }
        serverPort = 0;

        File contentsDirectory = null;
        // A server is built only when both a current version and a current digest are recorded.
        if ((currentDigest != null) && (-1 != currentVersion)) {
            contentsDirectory = getVersionDirectory(currentVersion, context, currentDigest);
        }
        if (contentsDirectory == null) {
            // サーバーで使うコンテンツが存在しないので何もしない
            return 0;
        }

        // 配信するルートをコンテンツのコンフィグに従って指定する
        loadConfig(context);
        // loadConfig is run on every server start, so this reads the config of the package that is
        // current right now, including one installed since the last start.
        if (config == null) {
            return 0;
        }

        File contentsRoot = new File(contentsDirectory, config.rootDirectory);
        contentsRoot = contentsRoot.getAbsoluteFile();

        try {
            // サーバーを起動する
            LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
            // A missing or non-directory root goes through the catch and returns -1, which
            // separates a broken package from the 0 returned when nothing is installed.
            if (!contentsRoot.exists() || !contentsRoot.isDirectory()) {
                throw new FileNotFoundException();
            }
            builder.rootPath = contentsRoot.getCanonicalPath();
            builder.maxPort = 65535;
            builder.maxConnections = 65535;

            // コンフィグに設定されたリダイレクトを登録する
            for (Object o : config.urlRedirectRules) {
                ContentsConfig.UrlRedirectRule rule = (ContentsConfig.UrlRedirectRule) o;
                builder.redirects.add(new String[]{rule.from, rule.to});
            }
            // コンフィグに設定されたパスを登録する
            for (Object o : config.serverPaths) {
                String path = (String) o;
                builder.paths.add(path);
            }

            // server is assigned before start, so if start throws, the built server remains in the
            // field while serverPort stays 0 and -1 is returned.
            server = builder.build();
            serverPort = server.start(port);
            return serverPort;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 構築済みのHTTPサーバーを停止します。<br>
     * サーバーが動作していない状態で呼び出された場合は何もしません。<br>
     */
    public synchronized void stopServer() {
        // Removes any pending suspend so it cannot run after the close. Unlike the background
        // task, this closes the server and clears the field, so the next start builds a fresh one.
        handler.removeCallbacks(stopServerTask);
        // サーバーが構築されていなければなにもしない
        synchronized (lock) {
            if (server == null) {
                return;
            }

            if (server != null) {
                if (server.isOpen()) {
                    server.close();
                }
                server = null;
            }
            serverPort = 0;
        }
    }

    @Override
    public void onApplicationBackground() {
        // Removes an already queued suspend before cancelling extraction, then queues a new one.
        // The zero-delay post makes the suspend run later on the handler's thread rather than
        // inside this callback.
        handler.removeCallbacks(stopServerTask);
        if (zipExtractor != null) {
            // 展開中の処理を中止する
            zipExtractor.cancel();
        }

        handler.postDelayed(stopServerTask, 0L);
    }

    @Override
    public void onApplicationForeground(BaseApplication application) {
        // The pending suspend is removed first, so it cannot suspend the server this method is
        // about to resume.
        handler.removeCallbacks(stopServerTask);

        // サーバーが動いていなければ再開する
        final int previousPort = serverPort;
        int port = 0;
        synchronized (lock) {
            if (server != null) {
                if (server.isSuspended()) {
                    port = server.resume();
                } else if (server.isOpen()) {
                    port = server.getPort();
                }
            }
        }
        // A port of 0 means there was no server, or it was neither suspended nor open, or resume
        // gave 0; startServer then takes the lock again and builds a new server.
        if (port == 0) {
            port = startServer(application);
        }

        // ポートが変わった場合はリスナに通知する
        if (port != previousPort) {
            ArrayList listeners1 = listeners;
            synchronized (listeners1) {
                for (int i = 0, size = listeners.size(); i < size; ++i) {
                    ContentsManagerListener listener = (ContentsManagerListener) ((WeakReference) listeners.get(i)).get();
                    if (listener != null) {
                        listener.onContentsUpdated();
                    }
                }
            }
        }
        // Assigned only after notifying, so a listener that calls stripLocalhostUrl during
        // onContentsUpdated still compares against the previous port.
        serverPort = port;
    }

    @Override
    public void onUnzipStarted() {
    }

    /**
     * Assigning the same state again is ignored; this method has no other effect.
     */
    public void setState(ContentsManager.ContentsState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
    }

    @Override
    public void onUnzipProgress(File source, File destination, int total, int current) {
    }

    @Override
    public void onUnzipFinished(int result) {
        // Saving and pruning happen only while the activity is still reachable. The pending fields
        // and state below are updated in every case.
        if (activityRef != null) {
            Context context = (Context) activityRef.get();
            if (context != null) {
                if (result == 0) {
                    // 展開したコンテンツを有効化する
                    SharedPreferences preferences = context.getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("current_contents_digest", pendingDigest);
                    editor.putInt("current_contents_version", pendingVersion);
                    editor.apply();
                    // config is not touched here; it still holds the previous package's config
                    // until loadConfig runs again, for example from startServerInternal.
                    currentDigest = pendingDigest;
                    currentVersion = pendingVersion;
                    if (updateCallback != null) {
                        updateCallback.onUpdateSucceeded();
                    }
                } else {
                    // 展開が完了しなかった
                    if (updateCallback != null) {
                        updateCallback.onUpdateFailed();
                    }
                }

                // 現在のバージョン以外のコンテンツを削除する
                final String currentVersionName = String.valueOf(currentVersion);
                File previousDir = new File(context.getNoBackupFilesDir(), "contents");
                File [] previousDirs = previousDir.listFiles(dir -> !currentVersionName.equals(dir.getName()));
                if (previousDirs != null) {
                    for (File dir : previousDirs) {
                        if (dir != null) {
                            // Deletion stops at the first directory that fails, leaving any
                            // remaining stale directories for a later run.
                            if (!FileUtilities.deleteRecursively(dir, true)) {
                                break;
                            }
                        }
                    }
                }

                // 現在のバージョンのうち、現在のダイジェスト以外のコンテンツを削除する
                File nextDir = new File(new File(context.getNoBackupFilesDir(), "contents"), currentVersionName);
                // Removes other digests under the current version, such as an older package
                // re-released under the same number. If currentDigest is null, no name equals it,
                // so every entry is removed.
                File [] nextDirs = nextDir.listFiles(dir -> !dir.getName().equals(currentDigest));
                if (nextDirs != null) {
                    for (File dir : nextDirs) {
                        if (dir != null) {
                            if (!FileUtilities.deleteRecursively(dir, true)) {
                                break;
                            }
                        }
                    }
                }
            }

            activityRef = null;
        }
        // Runs whether or not the activity was reachable.
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
        pendingDigest = null;
        pendingVersion = -1;
        pendingDir = null;
        zipExtractor = null;
        updateCallback = null;

        // A result of 0 gives READY, 1 returns to INIT, and any other value, for example 2 or -1,
        // gives EXTRACT_ERROR.
        switch (result) {
            case 0:
                setState(ContentsState.READY);
                break;
            case 1:
                setState(ContentsState.INIT);
                break;
            default:
                setState(ContentsState.EXTRACT_ERROR);
                break;
        }
    }

    /**
     * 画面のURLから該当するナビゲーションバーのルールを取得します。<br>
     * @param url URL
     * @return ナビゲーションバーのルール
     */
    public ContentsConfig.NavigationBarRule getNavigationBarRule(String url) {
        ContentsConfig.NavigationBarRule rule = null;
        if ((config != null) && (url != null)) {
            // URL に最初に一致したパターンのルールを使う
            for (Object o : config.navigationBarRules.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                try {
                    if (Pattern.compile((String) entry.getKey()).matcher(url).find()) {
                        rule = (ContentsConfig.NavigationBarRule) entry.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // 不正なパターンは無視する
                }
            }
        }
        // Also reached when config or url is null or nothing matches; a fresh rule with
        // defaultBarColor is built on each call.
        if (rule == null) {
            rule = new ContentsConfig.NavigationBarRule(defaultBarColor);
        }
        return rule;
    }

    /**
     * 画面のURLから該当するステータスバーのルールを取得します。<br>
     * @param url URL
     * @return ステータスバーのルール
     */
    public ContentsConfig.StatusBarRule getStatusBarRule(String url) {
        ContentsConfig.StatusBarRule rule = null;
        if ((config != null) && (url != null)) {
            // URL に最初に一致したパターンのルールを使う
            for (Object o : config.statusBarRules.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                try {
                    if (Pattern.compile((String) entry.getKey()).matcher(url).find()) {
                        rule = (ContentsConfig.StatusBarRule) entry.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // 不正なパターンは無視する
                }
            }
        }
        if (rule == null) {
            rule = new ContentsConfig.StatusBarRule(defaultBarColor);
        }
        return rule;
    }

    /**
     * ZIPパッケージから展開されたコンテンツのファイルが存在するディレクトリを取得します。<br>
     * このメソッドは、バージョンごとに独立したファイル配置のディレクトリを返します。<br>
     * バージョンに対して展開された ZIP のハッシュを指定します。<br>
     * @param version バージョン番号
     * @param context コンテキスト
     * @param digest ZIP パッケージのハッシュ値
     * @return ディレクトリ
     */
    public static File getVersionDirectory(int version, Context context, String digest) {
        File versionDirectory = new File(context.getNoBackupFilesDir(), "contents");
        // For example, version 30 and digest "ab12" give <no-backup>/contents/30/ab12.
        // Locale.ENGLISH keeps the digits in ASCII, and version -1 yields a "-1" segment.
        versionDirectory = new File(versionDirectory, String.format(Locale.ENGLISH, "%d%s%s", version, File.separator, digest));
        return versionDirectory;
    }

    /**
     * 現在のコンテンツの展開先ディレクトリが有効かどうかを確認します。<br>
     * 展開先がディレクトリでない場合は、そのファイルを削除します。<br>
     * @param context コンテキスト
     * @return 有効な場合は true
     */
    public boolean isCacheValid(Context context) {
        boolean valid = false;
        if ((-1 != currentVersion) && (currentDigest != null)) {
            File contentsDir = getVersionDirectory(currentVersion, context, currentDigest);
            // A plain file at the package path is deleted so that a later extraction can create
            // the directory there.
            if (contentsDir.exists()) {
                if (contentsDir.isDirectory()) {
                    valid = true;
                } else {
                    FileUtilities.delete(contentsDir, false);
                }
            }
        }
        // Versions 28 and below count only when the version is exactly 28 and the digest equals
        // legacyDigest. For example, 27 is invalid, 28 with another digest is invalid, and 29 is
        // not affected by this check.
        if (valid && (currentVersion <= 28)) {
            // バージョン 28 以下は、ダイジェストが一致するバージョン 28 のみを有効とする
            valid = (currentVersion == 28) && legacyDigest.equals(currentDigest);
        }
        return valid;
    }

    /**
     * コンテンツのコンフィグを取得します。<br>
     * コンフィグが読み込まれていない場合は、コンフィグの読み込みと解釈を行います。<br>
     * コンフィグが得られないときは null を返します。<br>
     * @param context コンテキスト
     * @return コンフィグ
     */
    public ContentsConfig getConfig(Context context) {
        // Loads only when a valid package exists, otherwise returns null. A loaded config is
        // cached until loadConfig runs again.
        if (config == null) {
            if (isCacheValid(context)) {
                loadConfig(context);
            }
        }
        return config;
    }

    /**
     * コンテンツのコンフィグを読み込みます。<br>
     * コンフィグが読み込めないときは空のコンフィグを使います。<br>
     * @param context コンテキスト
     */
    public void loadConfig(Context context) {
        File configFile = null;
        if ((currentDigest != null) && (-1 != currentVersion)) {
            File contentsDir = getVersionDirectory(currentVersion, context, currentDigest);
            // The config file sits at the top of the version directory, not under the served
            // rootDirectory.
            configFile = new File(contentsDir, "contents.config.json");
        }
        JSONObject contentsConfig = null;
        if ((configFile != null) && configFile.isFile()) {
            FileReader contentsConfigReader = null;
            try {
                StringBuilder contentsConfigJsonBuilder = new StringBuilder();
                contentsConfigReader = new FileReader(configFile);
                char[] chars = new char[4096];
                int count;
                // Reads 4096-character chunks while the reader reports ready, appending only the
                // characters actually read.
                while (contentsConfigReader.ready()) {
                    count = contentsConfigReader.read(chars);
                    if (count > 0) {
                        contentsConfigJsonBuilder.append(chars, 0, count);
                    }
                }
                contentsConfig = new JSONObject(contentsConfigJsonBuilder.toString());
            } catch (IOException | JSONException e) {
                // コンフィグが読み込めない場合は空のコンフィグを使う
            } finally {
                if (contentsConfigReader != null) {
                    try {
                        contentsConfigReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        // Covers three cases: no current package, a missing file, and unreadable or invalid JSON.
        // In each case config is still replaced, never left null by this method.
        if (contentsConfig == null) {
            // コンテンツのコンフィグを読み込めない場合は空のコンフィグを使う
            contentsConfig = new JSONObject();
        }

        config = new ContentsConfig(context, contentsConfig);

        // コンフィグの読み込みを通知に反映する
        BaseNotification.getInstance().update(context);
    }

    /**
     * ローカルサーバーのルートのURLを取得します。<br>
     * サーバーが無い場合やポートが得られない場合は null を返します。<br>
     * @return ルートのURL
     */
    public String getServerRootUrl() {
        int port;
        synchronized (lock) {
            if (server == null) {
                return null;
            }
            port = server.getPort();
            if (port <= 0) {
                return null;
            }
        }
        try {
            return (new URL("http", "localhost", port, "/")).toString();
        } catch (MalformedURLException e) {
            // URL の例外
            return null;
        }
    }

    /**
     * ローカルサーバー上の指定のパスのURLを取得します。<br>
     * パスが null の場合はコンフィグの既定のパスを使います。<br>
     * @param path パス
     * @return ローカルサーバー上のURL
     */
    public String getServerUrl(final String path) {
        int port;
        synchronized (lock) {
            if (server == null) {
                return null;
            }
            port = server.getPort();
            if (port <= 0) {
                return null;
            }
        }

        if (config != null) {
            try {
                return (new URL("http", "localhost", port, (path == null) ? config.startPath : path)).toString();
            } catch (MalformedURLException e) {
                // URL の例外
                return null;
            }
        }

        return null;
    }

    /**
     * ローカルサーバーのURLであれば、スキームとホストを取り除いたパスに変換します。<br>
     * 変換の対象ではない場合は引数をそのまま返します。<br>
     * @param url URL
     * @return 変換されたURL
     */
    public String stripLocalhostUrl(final String url) {
        if (url != null) {
            final Uri uri = Uri.parse(url);
            if ((serverPort == uri.getPort()) && "http".equalsIgnoreCase(uri.getScheme()) && "localhost".equalsIgnoreCase(uri.getHost())) {
                // ローカルのアドレスの場合
                return uri.buildUpon().scheme(null).authority(null).build().toString();
            }
        }
        return url;
    }

    /**
     * ローカルファイルのURLを変換するときのルートディレクトリを表します。<br>
     */
    public enum LocalDirectoryRoot {
        /**
         * アプリケーションプライベートなキャッシュ領域をルートとします。<br>
         */
        CACHE,

        /**
         * 外部ストレージを含むキャッシュ領域をルートとします。<br>
         */
        EXTERNAL_CACHE,

        /**
         * アプリケーションプライベートな領域をルートとします。<br>
         */
        FILES,

        /**
         * コンテンツ配置領域をルートとします。<br>
         */
        CONTENTS
    }

    /**
     * ローカルファイルのURLを File に変換します。<br>
     * file スキームの場合は、URLのパスの先頭をディレクトリ名として扱います。<br>
     * ディレクトリ名は cache, external-cache, files, contents の四種類です。<br>
     * スキームが無い場合は、指定のルートディレクトリからの相対パスとして扱います。<br>
     * @param context コンテキスト
     * @param url ローカルストレージのURL
     * @param defaultRoot アプリファイルの配置先ルートディレクトリ
     * @return ローカルファイルを指す File オブジェクト
     */
    public File resolveLocalPath(Context context, String url, LocalDirectoryRoot defaultRoot) {
        // コンテキストから各ディレクトリを取得する
        File fileCacheRoot = context.getCacheDir();
        // May be null when external storage is unavailable. Such roots resolve to null through
        // isInsideDirectory.
        File externalCacheRoot = context.getExternalCacheDir();
        File filesRoot = context.getFilesDir();
        // Stays null with no current package, so "contents" URLs resolve to null.
        File contentsRoot = null;
        if ((currentDigest != null) && (-1 != currentVersion)) {
            contentsRoot = getVersionDirectory(currentVersion, context, currentDigest);
        }

        // file スキームの場合はパスをディレクトリ名に分解する
        final Uri uri = Uri.parse(url);
        final String path;
        final File rootDirectory;
        if ("file".equals(uri.getScheme())) {
            final String uriPath = uri.getPath();
            if (uriPath == null) {
                return null;
            }
            final String[] directories = uriPath.split("\\/");
            if (2 > directories.length) {
                return null;
            }
            switch (directories[1]) {
                case "cache":
                    rootDirectory = fileCacheRoot;
                    break;
                case "external-cache":
                    if (externalCacheRoot == null) {
                        return null;
                    }
                    rootDirectory = externalCacheRoot;
                    break;
                case "files":
                    rootDirectory = filesRoot;
                    break;
                case "contents":
                    rootDirectory = contentsRoot;
                    break;
                default:
                    return null;
            }
            final StringBuilder pathBuilder = new StringBuilder();
            for (int i = 2; i < directories.length; ++i) {
                pathBuilder.append(File.separator).append(directories[i]);
            }
            path = pathBuilder.toString();
        } else {
            // Any URL with a scheme other than file is rejected. A scheme-less URL is used
            // unchanged as a path relative to defaultRoot.
            if ((uri.getScheme() != null) || (defaultRoot ==null)) {
                return null;
            } else {
                path = url;
            }
            switch (defaultRoot) {
                case CACHE:
                    rootDirectory = fileCacheRoot;
                    break;
                case EXTERNAL_CACHE:
                    rootDirectory = externalCacheRoot;
                    break;
                case FILES:
                    rootDirectory = filesRoot;
                    break;
                case CONTENTS:
                    rootDirectory = contentsRoot;
                    break;
                default:
                    return null;
            }
        }

        final File file = new File(rootDirectory, path);
        if (!isInsideDirectory(rootDirectory, file)) {
            return null;
        }
        return file;
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as "files2" from
     * counting as inside "files". Both sides are canonical, so ".." segments and symbolic links
     * are resolved before comparing. A null directory, such as the contents root while no
     * contents are installed, holds nothing.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        if (directory == null) {
            return false;
        }
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ローカルファイルのファイルパスをローカルストレージの相対パスに変換します。<br>
     * 変換の対象となる相対ディレクトリは cache、external-cache、files、contents です。<br>
     * 変換に失敗した場合は null を返します。<br>
     * @param context コンテキスト
     * @param absoluteFile 絶対ファイルパス
     * @return ローカルストレージのパス
     */
    public File toContentsRelativePath(Context context, File absoluteFile) {
        // コンテキストから各ディレクトリを取得する
        File fileCacheRoot = context.getCacheDir();
        File externalCacheRoot = context.getExternalCacheDir();
        File filesRoot = context.getFilesDir();
        File contentsRoot = null;
        if ((currentDigest != null) && (-1 != currentVersion)) {
            contentsRoot = getVersionDirectory(currentVersion, context, currentDigest);
        }

        // 絶対パスから該当するルートディレクトリを判定する
        final String root;
        final String path;
        // Uses plain prefix tests on absolute, non-canonical paths, and the first root that
        // matches wins, in this order: cache, external-cache, files, contents. For example, with
        // filesRoot "/data/user/0/pkg/files", the file ".../files/img/a.png" becomes File("files",
        // "/img/a.png"), whose path is "files/img/a.png".
        String absolutePath = absoluteFile.getAbsolutePath();
        if (absolutePath.startsWith(fileCacheRoot.getAbsolutePath())) {
            root = "cache";
            absolutePath = absolutePath.substring(fileCacheRoot.getAbsolutePath().length());
        } else if ((externalCacheRoot != null) && absolutePath.startsWith(externalCacheRoot.getAbsolutePath())) {
            root = "external-cache";
            absolutePath = absolutePath.substring(externalCacheRoot.getAbsolutePath().length());
        } else if (absolutePath.startsWith(filesRoot.getAbsolutePath())) {
            root = "files";
            absolutePath = absolutePath.substring(filesRoot.getAbsolutePath().length());
        } else if ((contentsRoot != null) && absolutePath.startsWith(contentsRoot.getAbsolutePath())) {
            root = "contents";
            absolutePath = absolutePath.substring(contentsRoot.getAbsolutePath().length());
        } else {
            return null;
        }
        path = absolutePath;

        // Builds a relative File whose first segment names the root, the same form
        // resolveLocalPath accepts after the file scheme.
        return new File(root, path);
    }
}

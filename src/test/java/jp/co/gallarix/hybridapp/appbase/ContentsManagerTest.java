/*
 * Checks ContentsManager around the bundled contents. The first launch unpacks them into a
 * directory named by version and digest and serves them locally, and a later launch reuses that
 * cache. A broken update leaves the current version in place, a stopped server comes back on a new
 * port, and local paths cannot leave their roots. The manager is one shared instance, so the
 * helper isCacheValid overwrites its currentVersion and currentDigest to ask about other versions.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.syroto.app.eakramen.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
    /**
     * The instance the app itself uses, so reading and changing its fields reaches the app's own
     * state.
     */
    private final ContentsManager cm = ContentsManager.getInstance();

    /** The extraction runs on a worker and reports on the main looper. */
    private void waitWhileExtracting() throws InterruptedException {
        // Up to 1000 rounds of 10 ms; the looper is idled each round because the worker reports
        // there, and state leaves EXTRACTING only once that report runs.
        for (int i = 0; (i < 1000) && (cm.state == ContentsManager.ContentsState.EXTRACTING); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isCacheValid(Context context, int version, String digest) {
        // mkdirs must return true, so each version and digest pair can be created once per test.
        assertTrue(ContentsManager.getVersionDirectory(version, context, digest).mkdirs());
        cm.currentVersion = version;
        cm.currentDigest = digest;
        return cm.isCacheValid(context);
    }

    @Test
    public void bundledContentsAreUnpackedUnderTheirDigestServedAndThenTheCacheIsValid() throws Exception {
        AppHarness app = AppHarness.launch();
        BaseActivity activity = app.activity;
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(app.webView).getLastLoadedUrl()).openConnection();
        assertEquals("http://localhost:" + cm.serverPort + "/index.html", page.getURL().toString());
        assertEquals(200, page.getResponseCode());
        // the contents' redirect rule sends "/" to the start page
        HttpURLConnection root = (HttpURLConnection) new URL(page.getURL(), "/").openConnection();
        // Redirects are not followed, so the 302 and its Location can be read.
        root.setInstanceFollowRedirects(false);
        assertEquals(302, root.getResponseCode());
        assertEquals("/index.html", root.getHeaderField("Location"));
        assertEquals(ContentsManager.ContentsState.READY, cm.state);
        assertEquals(28, cm.currentVersion);
        assertEquals("BaseApplication's digest must be the sha-256 of target/assets/contents.zip", cm.legacyDigest, cm.currentDigest);
        // Deleting one unpacked file marks this cache: had the next launch unpacked again, the
        // file would be back.
        File index = new File(ContentsManager.getVersionDirectory(28, activity, cm.legacyDigest), "www/index.html");
        assertTrue(index.delete());

        // a second launch finds the cache valid and does not unpack again
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        waitWhileExtracting();
        assertEquals(ContentsManager.ContentsState.READY, cm.state);
        assertFalse(index.exists());

        // version 28 counts only with that digest, 27 never, an installed newer version by its directory
        assertFalse(isCacheValid(activity, 28, "0123"));
        assertFalse(isCacheValid(activity, 27, cm.legacyDigest));
        assertTrue(isCacheValid(activity, 29, "0123"));
    }

    @Test
    public void aServerClosedWhileInTheBackgroundComesBackOnANewPortAndThePageFollows() {
        AppHarness app = AppHarness.launch();
        int before = cm.serverPort;
        // The server is stopped and the foreground callback called directly; the manager must bind
        // a new port and reload the page on it.
        cm.stopServer();
        cm.onApplicationForeground((BaseApplication) app.activity.getApplication());
        app.idle();
        assertTrue(cm.serverPort > 0 && cm.serverPort != before);
        assertEquals("http://localhost:" + cm.serverPort + "/index.html", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void brokenZipEndsInExtractErrorAndKeepsTheCurrentContents() throws Exception {
        BaseActivity activity = AppHarness.launch().activity;
        File zip = new File(activity.getCacheDir(), "broken.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<p>new</p>".getBytes(StandardCharsets.UTF_8));
        }
        // the first byte of the entry's deflate data (after the 30-byte header and 14-byte name) now
        // names an invalid block type
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.seek(44);
            file.write(7);
        }
        // A one-element array lets the anonymous callback record the failure.
        final boolean[] failed = {false};
        // Offers the broken zip as version 29; only onUpdateFailed sets the flag.
        activity.updateContents(zip, 29, null, new ContentsUpdateCallback() {
            @Override
            public void onUpdateSucceeded() {
            }

            @Override
            public void onUpdateFailed() {
                failed[0] = true;
            }
        });
        waitWhileExtracting();
        assertEquals(ContentsManager.ContentsState.EXTRACT_ERROR, cm.state);
        assertTrue(failed[0]);
        // Version 28 stays current and no directory for 29 is left under contents.
        assertEquals(28, cm.currentVersion);
        assertFalse(new File(activity.getNoBackupFilesDir(), "contents/29").exists());
    }

    @Test
    public void localPathsResolveOnlyInsideTheirRoot() {
        Context context = RuntimeEnvironment.getApplication();
        // A ".." climbing out of the files root resolves to null.
        assertNull(cm.resolveLocalPath(context, "file:///files/../x", null));
        // no contents yet: the contents root is not the working directory
        assertNull(cm.resolveLocalPath(context, "file:///contents/etc/hosts", null));
        // A path in the cache root maps to the same path under getCacheDir().
        assertEquals(new File(context.getCacheDir(), "a/b"), cm.resolveLocalPath(context, "file:///cache/a/b", null));
    }
}

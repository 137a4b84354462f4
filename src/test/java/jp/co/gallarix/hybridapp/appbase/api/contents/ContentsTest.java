package jp.co.gallarix.hybridapp.appbase.api.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page installs a newer contents ZIP and is reloaded on it. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	@Test
	public void installAnswersThenReloadsThePageOnTheNewContents() throws Exception {
		final AppHarness app = AppHarness.launch();
		final ContentsFragment before = app.activity.contentsFragment;
		// The ZIP holds a contents.config.json that names www as the root and /index.html as the
		// start page, plus the www/next.html page to load after the install.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.activity.getFilesDir(), "v29.zip")))) {
			zip.putNextEntry(new ZipEntry("contents.config.json"));
			zip.write("{\"rootDirectory\":\"www\",\"startPath\":\"/index.html\"}".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("www/next.html"));
			zip.write("<p>version 29</p>".getBytes(StandardCharsets.UTF_8));
		}
		app.create("contents", "k1");

		assertEquals("", app.answer("k1", "install", "{\"version\":29,\"source\":\"file:///files/v29.zip\",\"loadUrl\":\"/next.html\"}"));
		assertEquals(29, ContentsManager.getInstance().currentVersion);
		String url = null;
		for (int i = 0; i < 500 && (url == null || !url.startsWith("http://localhost")); i++) {
			app.idle();
			final ContentsFragment after = app.activity.contentsFragment;
			// The old fragment, or a new one that has no WebView yet, gives no URL for this round.
			url = after == before || after.webView == null ? null : shadowOf(after.webView).getLastLoadedUrl();
			Thread.sleep(10);
		}
		assertTrue(url, url.endsWith("/next.html"));
		// Fetching the URL shows that the server answers with next.html from the installed
		// contents.
		try (InputStream page = new URL(url).openStream()) {
			assertEquals("<p>version 29</p>", new String(page.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void missingArgumentsAnswerError1AndAFileThatIsNoZip1001() throws Exception {
		final AppHarness app = AppHarness.launch();
		Files.write(new File(app.activity.getFilesDir(), "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		app.create("contents", "k1");
		assertTrue(app.answer("k1", "install", "{\"version\":99}").startsWith("null, {\"code\":1,"));
		final String answer = app.answer("k1", "install", "{\"version\":99,\"source\":\"file:///files/broken.zip\"}");

		// A file that exists but is not a ZIP answers code 1001 rather than 1.
		assertTrue(answer, answer.startsWith("null, {\"code\":1001,"));
	}
}

/*
 * Launches the app as a phone would and reads the URL the WebView loaded last from its Robolectric
 * shadow, then sends a real GET to that URL and prints the status. getResponseCode sends the
 * request itself, so the run needs network access to that host.
 */
package jp.co.syroto.app.eakramen;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric plays the phone and does only the host's part (the application,
 * the androidx-startup provider, the activity from the manifest's launcher intent); the app does
 * the rest. Prints the URL the WebView loaded and the HTTP status of fetching it. Not a test:
 * surefire runs it only when named, {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		final AppHarness app = AppHarness.launch();
		final String url = shadowOf(app.webView).getLastLoadedUrl();
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		System.out.println("AppStart: WebView loaded " + url);
		System.out.println("AppStart: GET " + url + " -> HTTP " + connection.getResponseCode());
		// Releases the connection once the status has been read.
		connection.disconnect();
	}
}

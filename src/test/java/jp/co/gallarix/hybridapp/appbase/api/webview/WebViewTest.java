/*
 * Creates a "webview" object with id "w1" and checks that setTextZoom, getTextZoom and loadUrl act
 * on the harness's WebView, reading the loaded URL and its extra headers back through
 * Robolectric's shadow.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	@Test
	public void textZoomAndLoadUrlActOnThePagesWebView() {
		final AppHarness app = AppHarness.launch();
		app.create("webview", "w1");

		assertEquals("", app.answer("w1", "setTextZoom", "{\"zoom\":150}"));
		assertEquals(150, app.webView.getSettings().getTextZoom());
		// getTextZoom answers the zoom as the text "150", not as a JSON object.
		assertEquals("150", app.answer("w1", "getTextZoom", "null"));

		// loadUrl is started with call and its reply is not checked.
		app.call("w1", "loadUrl", "{\"url\":\"https://example.com/a\",\"headers\":{\"X-Test\":\"1\"}}");
		assertEquals("https://example.com/a", shadowOf(app.webView).getLastLoadedUrl());
		assertEquals(Collections.singletonMap("X-Test", "1"), shadowOf(app.webView).getLastAdditionalHttpHeaders());
	}
}

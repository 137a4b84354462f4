/*
 * Scans barcodes through the barcode API, using camera images that ZXing draws while the test
 * runs. The camerax.pictures system property lists the PNG paths the camera shows, and the @After
 * method clears it so other tests start without it. startScan adds a PreviewView and one more view
 * to the WebView container. Each decoded barcode reaches the page as an onScanResult notification
 * script, which awaitResult looks for among the harness's scripts. stopScan removes the views, and
 * calls made out of turn or without the needed arguments answer error codes.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	/**
	 * The preview rectangle is given together with the page's clientWidth and clientHeight and a
	 * barcodeRect colour. Every startScan here uses it, and leaving previewRect out answers code
	 * 1.
	 */
	private static final String START = "{\"previewRect\":{\"x\":0,\"y\":0,\"width\":200,\"height\":200},"
		+ "\"clientWidth\":360,\"clientHeight\":640,\"barcodeRect\":{\"color\":\"#ff0000\"}}";

	@After
	public void clearPictures() {
		System.clearProperty("camerax.pictures");
	}

	@Test
	public void startScanSendsTheFormatAndTextOfEachBarcodeTheCameraSees() throws Exception {
		// The back camera (stand-in) shows two pictures made here: a QR code and a Code 128.
		System.setProperty("camerax.pictures", picture(BarcodeFormat.QR_CODE, "QR-HELLO-1", 300, 300)
			+ File.pathSeparator + picture(BarcodeFormat.CODE_128, "CODE128-42", 400, 120));
		final AppHarness app = AppHarness.launch();
		// CAMERA is granted up front so that startScan opens the camera without asking.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app.create("barcode", "b1");

		assertEquals("", app.answer("b1", "startScan", START));
		// 11 and 5 are the format numbers the API reports for the QR code picture and the Code 128
		// picture.
		assertTrue(awaitResult(app, 11, "QR-HELLO-1"));
		assertTrue(awaitResult(app, 5, "CODE128-42"));
		// stopScan releases the camera before the test ends.
		app.answer("b1", "stopScan", "null");
	}

	@Test
	public void startScanWithoutTheCameraPermissionAnswers2() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("barcode", "b1");

		// The bridge asks for CAMERA first and waits for the answer: the page's call runs off the
		// main thread, and the user denies.
		final Thread page = new Thread(() -> app.bridge.execute(app.group, "b1", "startScan", "s1", START));
		page.start();
		ShadowActivity.PermissionsRequest request = null;
		// Polls up to 1000 times, 10 ms apart, idling each time until the activity has recorded a
		// permission request.
		for (int i = 0; i < 1000 && request == null; i++) {
			app.idle();
			request = shadowOf(app.activity).getLastRequestedPermission();
			Thread.sleep(10);
		}
		assertNotNull("CAMERA asked for", request);
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_DENIED});
		app.idle();
		// The join has a limit, so a call that never returns can't hang the test.
		page.join(10000);

		final String script = app.awaitScript("s1");
		// The callback script carries the call id 's1', a null result and an error object with
		// code 2.
		assertTrue(script, script.contains("'s1', null, {") && script.contains("\"code\":2"));
	}

	@Test
	public void stopScanReleasesTheViewsAndCallsOutOfTurnAnswer3OrWithoutPreviewRect1() {
		final AppHarness app = AppHarness.launch();
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app.create("barcode", "b1");
		final RelativeLayout container = app.activity.contentsFragment.webViewContainer;
		final int before = container.getChildCount();
		app.answer("b1", "startScan", START);
		assertTrue(container.getChildAt(before) instanceof PreviewView);
		// startScan adds two views: the PreviewView right after the existing children, and one
		// more after it.
		assertEquals(before + 2, container.getChildCount());
		final String twice = app.answer("b1", "startScan", START);
		// A second startScan while a scan is running answers code 3.
		assertTrue(twice, twice.contains("\"code\":3"));

		assertEquals("", app.answer("b1", "stopScan", "null"));
		// stopScan brings the child count back to what it was before scanning.
		assertEquals(before, container.getChildCount());

		final String again = app.answer("b1", "stopScan", "null");
		assertTrue(again, again.contains("\"code\":3"));
		final String bad = app.answer("b1", "startScan", "{\"clientWidth\":360,\"clientHeight\":640}");
		assertTrue(bad, bad.contains("\"code\":1"));
	}

	/** Waits (up to 20 s) for an onScanResult notification that holds {format, text}. */
	private static boolean awaitResult(final AppHarness app, final int format, final String text)
		throws InterruptedException {
		// The entry is written with JSONUtilities.toJsonString and searched as a substring, so it
		// matches only if the notification writes format and text in this same form.
		final HashMap<String, Object> result = new HashMap<>();
		result.put("format", format);
		result.put("text", text);
		final String entry = JSONUtilities.toJsonString(result);
		// 2000 rounds of 10 ms give the 20 s limit, and every script recorded so far is searched
		// in each round.
		for (int i = 0; i < 2000; i++) {
			for (final String script : app.scripts()) {
				if (script.startsWith("window['notify'] && window['notify']('bridge', 'b1', 'onScanResult', [")
					&& script.contains(entry)) {
					return true;
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	private static String picture(final BarcodeFormat format, final String text, final int width, final int height)
		throws Exception {
		// ZXing encodes the text at the requested size, giving one set or unset module per pixel,
		// so matrix.get(x, y) maps straight onto the image.
		final BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		final File file = File.createTempFile("barcode", ".png");
		// The PNG is deleted when the JVM exits, and its path is what goes into camerax.pictures.
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}
}

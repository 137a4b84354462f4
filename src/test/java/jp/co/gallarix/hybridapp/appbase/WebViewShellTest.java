/*
 * Drives the WebView's clients in the launched app shell: routing URLs to other apps, applying
 * page-rule settings when a page finishes, showing page dialogs, handling page permission prompts
 * and running the file chooser. Each test launches a fresh AppHarness and takes the WebViewClient
 * or WebChromeClient that Robolectric recorded on its WebView. It then calls the callback the
 * WebView would call and idles the main looper, so that posted work and dialog clicks run before
 * the asserts. The private helpers click a dialog button or answer the last runtime permission
 * request, and each one idles afterwards.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewShellTest {
	@Test
	public void localPagesLoadInPlaceAndExternalSchemesGoToAnActivity() throws Exception {
		final AppHarness app = AppHarness.launch();
		final WebViewClient client = shadowOf(app.webView).getWebViewClient();
		// The page the shell loaded at launch is the local URL that the client must keep in the
		// WebView.
		final String page = shadowOf(app.webView).getLastLoadedUrl();

		// false means the WebView loads this URL itself.
		assertFalse(client.shouldOverrideUrlLoading(app.webView, page));
		// A tel: URL is claimed (true) and handed to another activity as ACTION_VIEW, which is
		// started for a result.
		assertTrue(client.shouldOverrideUrlLoading(app.webView, "tel:0123"));
		final Intent dial = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:0123"), dial.getData());

		// A URL the other app hands back is loaded in the page.
		shadowOf(app.activity).receiveResult(dial, Activity.RESULT_OK, new Intent().setData(Uri.parse(page + "?back")));
		// Idling runs the main-thread work that the result triggered before the loaded URL is
		// read.
		app.idle();
		assertEquals(page + "?back", shadowOf(app.webView).getLastLoadedUrl());

		// A finished page gets the settings of the first page rule its path matches.
		ContentsManager.InstanceHolder.INSTANCE.config = new ContentsConfig(app.activity, new JSONObject(
			"{\"pageRules\":[{\"urlPattern\":\"^/index\",\"textZoom\":130,\"orientation\":\"portrait\",\"keepScreenOn\":true}]}"));
		// The launched page's path must begin with /index for the ^/index pattern to match, and
		// the rule's orientation "portrait" shows up below as SCREEN_ORIENTATION_SENSOR_PORTRAIT.
		client.onPageFinished(app.webView, page);
		// onPageFinished also publishes the finished URL on the bridge's urlLiveData.
		assertEquals(page, app.bridge.urlLiveData.getValue());
		assertEquals(130, app.webView.getSettings().getTextZoom());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.activity.getRequestedOrientation());
		// The bitwise AND isolates FLAG_KEEP_SCREEN_ON, and a nonzero result means the flag is
		// set.
		assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without a matching rule the zoom stays, the orientation is unspecified and the screen may turn off.
		client.onPageFinished(app.webView, "https://example.com/");
		assertEquals(130, app.webView.getSettings().getTextZoom());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void pageDialogButtonsSettleThePagesResult() {
		final AppHarness app = AppHarness.launch();
		final WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
		final List<String> settled = new ArrayList<>();

		// Each JsResult gets a listener that records how it was settled. The cancelled confirm
		// adds nothing to settled and is checked through ShadowJsResult instead, which is why it
		// is missing from the expected list.
		final JsResult alert = new JsResult(r -> settled.add("alert " + r.getResult()));
		// true tells the WebView that the shell shows its own dialog and will settle the result.
		assertTrue(chrome.onJsAlert(app.webView, null, "hello", alert));
		final AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(alertDialog).getMessage());
		// The dialog can't be dismissed with Back, so only a button can settle the page's alert.
		assertFalse(shadowOf(alertDialog).isCancelable());
		click(app, alertDialog, DialogInterface.BUTTON_POSITIVE);

		final JsResult confirm = new JsResult(r -> settled.add("confirm " + r.getResult()));
		chrome.onJsConfirm(app.webView, null, "sure?", confirm);
		click(app, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

		final JsPromptResult prompt = new JsPromptResult(r -> settled.add("prompt " + ((JsPromptResult) r).getStringResult()));
		chrome.onJsPrompt(app.webView, null, "name?", "Taro", prompt);
		final AlertDialog promptDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(promptDialog).getView()).setText("Hanako");
		// The positive button settles the prompt with the text typed into the dialog's EditText,
		// not with the default value it was offered.
		click(app, promptDialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(List.of("alert true", "prompt Hanako"), settled);
	}

	@Test
	public void pagePermissionRequestsAskAndGrantOnlyWhatWasGranted() {
		final AppHarness app = AppHarness.launch();
		final WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();

		final List<Object> geolocation = new ArrayList<>();
		// The geolocation prompt leads to a runtime permission request, which is answered here as
		// denied, so the callback gets allow false and retain false for the origin.
		chrome.onGeolocationPermissionsShowPrompt("http://localhost", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(final String origin, final boolean allow, final boolean retain) {
				geolocation.add(origin + " " + allow + " " + retain);
			}
		});
		// Idling lets the posted permission request reach the activity before it is answered.
		app.idle();
		answerPermissions(app, PackageManager.PERMISSION_DENIED);
		assertEquals(List.of("http://localhost false false"), geolocation);

		final List<Object> capture = new ArrayList<>();
		// The page asks for video and audio capture. These are requested as CAMERA and
		// RECORD_AUDIO in that order, and only the resource whose permission came back granted is
		// passed to grant.
		chrome.onPermissionRequest(new PermissionRequest() {
			@Override public Uri getOrigin() { return Uri.parse("http://localhost"); }
			@Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
			@Override public void grant(final String[] resources) { capture.add(resources); }
			@Override public void deny() { capture.add("denied"); }
		});
		app.idle();
		final ShadowActivity.PermissionsRequest asked = answerPermissions(app,
			PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, asked.requestedPermissions);
		assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, (String[]) capture.get(0));
	}

	@Test
	public void fileChooserHandsBackThePickedUriOrNull() throws Exception {
		final AppHarness app = AppHarness.launch();
		final WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
		final List<Uri[]> picked = new ArrayList<>();
		// The intent built by createIntent, with ACTION_GET_CONTENT, is what the test expects the
		// shell to start for a result.
		final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		};
		// Collecting each callback value in order lets the test see one picked array first and
		// then null.
		final ValueCallback<Uri[]> callback = picked::add;

		// FileChooserParams.parseResult asks the device's WebView provider, which Robolectric lacks:
		// this one picks the data URI of an OK result, as the platform's does.
		final Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
		// The Statics proxy answers every call, parseResult included, with the data URI when the
		// code is RESULT_OK and with null otherwise.
		final Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics},
			(proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
		final Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
		// Setting WebViewFactory's cached provider makes WebView use this proxy, whose every
		// method returns the Statics proxy, so the statics can be reached without a real provider.
		ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance",
			Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[] {provider}, (proxy, method, args) -> parser));

		// true means the shell has taken the callback and answers it when the chooser returns.
		assertTrue(chrome.onShowFileChooser(app.webView, callback, params));
		Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

		// The second chooser is cancelled without a data intent, and that must reach the callback
		// as null.
		chrome.onShowFileChooser(app.webView, callback, params);
		chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

		// The static field is cleared again so that later tests see no provider.
		ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", null);
		assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, picked.get(0));
		assertNull(picked.get(1));
	}

	/**
	 * Clicks the button, then idles so that the dialog's click handler and anything it posts have
	 * run.
	 */
	private static void click(final AppHarness app, final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		app.idle();
	}

	/** Answers the app's last permission request as the user would, one result per permission. */
	private static ShadowActivity.PermissionsRequest answerPermissions(final AppHarness app, final int... results) {
		// Reads the most recent request Robolectric recorded; the results must match its
		// requestedPermissions in count and order.
		final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		// the system's dispatch clears this; until then the activity refuses a further request
		ReflectionHelpers.setField(app.activity, "mHasCurrentPermissionsRequest", false);
		// Calling onRequestPermissionsResult directly plays the system's part, using the recorded
		// request code and permission names.
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		app.idle();
		return request;
	}
}

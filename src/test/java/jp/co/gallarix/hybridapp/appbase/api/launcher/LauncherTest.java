/*
 * Tests the launcher executor. It covers starting other apps with or without waiting for a result,
 * opening the app's own WebViewActivity with toolbars, and checking and opening URLs and packages
 * known to Robolectric's shadow PackageManager. Each test creates the executor l1, and install
 * registers a resolver so that an intent resolves to another package. When a result depends on
 * another activity, the test takes the started intent from the shadow activity and feeds
 * receiveResult back, which completes the pending call whose id app.call returned.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private static AppHarness launch() {
		final AppHarness app = AppHarness.launch();
		app.create("launcher", "l1");
		return app;
	}

	/** Lets another app resolve intents like this one. */
	private static void install(final AppHarness app, final Intent intent, final String packageName) {
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void startAppAnswersAtOnceOrWhenTheAppReturns() {
		final AppHarness app = launch();
		// Without requestForResult the call answers empty at once and starts the component named
		// by packageName and className.
		assertEquals("", app.answer("l1", "startApp", "{\"packageName\":\"com.example.other\",\"className\":\"com.example.other.Main\"}"));
		assertEquals(new ComponentName("com.example.other", "com.example.other.Main"),
			shadowOf(app.activity).getNextStartedActivity().getComponent());

		// With requestForResult the call stays pending until receiveResult: RESULT_OK answers
		// true, and RESULT_CANCELED answers false, even with a null intent.
		final String later = app.call("l1", "startApp", "{\"action\":\"com.example.PICK\",\"requestForResult\":true}");
		final Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals("com.example.PICK", started.getAction());
		shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertEquals("true", app.answer(later));
		final String cancelled = app.call("l1", "startApp", "{\"action\":\"com.example.PICK\",\"requestForResult\":true}");
		shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
			Activity.RESULT_CANCELED, null);
		assertEquals("false", app.answer(cancelled));
	}

	@Test
	public void openWebViewShowsToolbarsAndCloseAnswersWithTheUrl() {
		final AppHarness app = launch();
		final String id = app.call("l1", "openWebView", "{\"url\":\"/index.html?inner\",\"topToolBar\":{"
			+ "\"textSize\":16,\"backgroundColors\":[\"#336699\"],\"buttons\":["
			+ "{\"type\":\"close\",\"imageNormal\":\"www/images/toolbar/close.png\"},"
			+ "{\"type\":\"reload\",\"imageNormal\":\"www/images/toolbar/reload.png\"}]}}");
		final ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(new ComponentName(app.activity, WebViewActivity.class), started.intent.getComponent());
		// The screen is started for a result, which is what later lets the close button answer
		// this call.
		assertEquals("action.VIEW_LAUNCHER", started.intent.getAction());

		// The started intent is replayed into a real WebViewActivity. Its fragment and WebView
		// appear later, so the main looper is idled in 100 ms steps, at most 500 times, until a
		// URL has loaded.
		final WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
		ContentsFragment fragment = screen.contentsFragment;
		for (int i = 0; i < 500 && (fragment == null || fragment.webView == null
			|| shadowOf(fragment.webView).getLastLoadedUrl() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			fragment = screen.contentsFragment;
		}
		final String inner = shadowOf(fragment.webView).getLastLoadedUrl();
		// The relative URL is served from localhost and keeps its query.
		assertTrue(inner, inner.startsWith("http://localhost") && inner.endsWith("/index.html?inner"));
		// title and two buttons, the first of them close
		final ViewGroup buttons = (ViewGroup) fragment.topToolBar.getChildAt(1);
		assertEquals(2, buttons.getChildCount());

		// Called again from inside the screen, openWebView is refused.
		final ApiBridge innerBridge = (ApiBridge) shadowOf(fragment.webView).getJavascriptInterface("Bridge");
		innerBridge.register("bridge", "dispatch", "notify");
		innerBridge.createExecutor("inner", "launcher", "l1");
		innerBridge.execute("inner", "l1", "openWebView", "again", "{\"url\":\"/index.html\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper idles, the refusal arrives as evaluated JavaScript carrying code 1003.
		assertTrue(shadowOf(fragment.webView).getLastEvaluatedJavascript().contains("\"code\":1003"));

		final View close = buttons.getChildAt(0);
		close.performClick();
		assertTrue(screen.isFinishing());
		// Close finishes the screen with a result. Handing its result code and intent back to the
		// main activity answers the pending openWebView with the URL as a JSON string.
		shadowOf(app.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("\"/index.html?inner\"", app.answer(id));
	}

	@Test
	public void availabilityAndOutsideViewerCalls() {
		final AppHarness app = launch();
		// Only this URL resolves to an installed activity, so a scheme that nothing handles
		// answers false.
		install(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), "com.example.browser");
		assertEquals("true", app.answer("l1", "canOpenUrl", "{\"url\":\"https://example.com/\"}"));
		assertEquals("false", app.answer("l1", "canOpenUrl", "{\"url\":\"nothing://here\"}"));

		// The headers reach the viewer intent as a Bundle extra under com.android.browser.headers.
		assertEquals("", app.answer("l1", "openUrl", "{\"url\":\"https://example.com/\",\"headers\":{\"X-Test\":\"1\"}}"));
		final Intent viewer = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.com/"), viewer.getData());
		final Bundle headers = viewer.getBundleExtra("com.android.browser.headers");
		assertNotNull(headers);
		assertEquals("1", headers.getString("X-Test"));

		// Installed the usual way: its launcher activity declares MAIN/LAUNCHER and no DEFAULT category.
		final ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
		shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(notes);
		final IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
		launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(notes, launcherFilter);
		assertEquals("true", app.answer("l1", "isAppInstalled", "{\"packageName\":\"com.example.notes\"}"));
		// Given only a package name, startApp starts that package's MAIN/LAUNCHER activity, here
		// the notes component.
		assertEquals("", app.answer("l1", "startApp", "{\"packageName\":\"com.example.notes\"}"));
		assertEquals(notes, shadowOf(app.activity).getNextStartedActivity().getComponent());
		assertEquals("false", app.answer("l1", "isAppInstalled", "{\"packageName\":\"com.example.missing\"}"));
		// As on a phone, starting an intent that nothing takes throws.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		assertTrue(app.answer("l1", "startApp", "{\"packageName\":\"com.example.missing\",\"className\":\"com.example.missing.Main\","
			+ "\"requestForResult\":true}").startsWith("null, {\"code\":1000,"));
	}
}

/*
 * Launches the app and checks the paths BaseActivity owns: a failed security provider update,
 * device and process changes sent to the page as events, the back key, intents that pick the page,
 * and bar styles chosen by URL rules. Most cases launch through AppHarness, create an "event"
 * executor and wait for the dispatch named after the event. The rule cases replace
 * ContentsManager's config in place before acting.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import java.time.Duration;

import jp.co.syroto.app.eakramen.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Test
	public void aFailedSecurityProviderUpdateShowsTheErrorDialogWhoseCancelGoesOnToTheContents() throws Exception {
		// Set before the launch and cleared in finally, so only this case runs with it.
		System.setProperty("gms.available", "false");
		// The flag is static and would keep an earlier case's value, so it is reset to false
		// before this launch.
		BaseActivity.securityProviderReady = false;
		try {
			Robolectric.setupContentProvider(InitializationProvider.class, "jp.co.syroto.app.eakramen.androidx-startup");
			final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.syroto.app.eakramen");
			final AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
			// While the dialog is up no contents fragment has been created.
			assertNull(activity.contentsFragment);

			// Cancelling the dialog must still lead on to the contents.
			dialog.cancel();
			// Bounded like AppHarness.launch: waits until the fragment, its WebView and a first
			// loaded URL all exist.
			for (int i = 0; i < 500 && (activity.contentsFragment == null || activity.contentsFragment.webView == null
					|| shadowOf(activity.contentsFragment.webView).getLastLoadedUrl() == null); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
			assertTrue(shadowOf(activity.contentsFragment.webView).getLastLoadedUrl().startsWith("http://localhost:"));
		} finally {
			System.clearProperty("gms.available");
		}
	}

	@Test
	public void deviceAndAppStateChangesReachThePageAsEvents() {
		final AppHarness app = AppHarness.launch();
		// Creating the "event" executor gives the app a page receiver for the events below.
		app.create("event", "e1");

		// Level 45 of scale 50 must reach the page as 90, that is 45 * 100 / 50, and a USB source
		// as plugged true.
		app.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
			.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// An event dispatch carries the event name where an answer carries a call id, so
		// awaitScript finds it by name.
		final String battery = app.awaitScript("battery");
		assertTrue(battery, battery.contains("\"level\":90") && battery.contains("\"plugged\":true"));

		final Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Called directly with a copy of the current configuration turned to landscape.
		app.activity.onConfigurationChanged(landscape);
		assertTrue(app.awaitScript("orientationchanged").contains("\"orientation\":\"landscape\""));

		// Setting the observed value to true must produce keyboardshown.
		app.activity.keyboardVisible.setValue(true);
		app.awaitScript("keyboardshown");

		// The network goes and comes back, as ConnectivityManager tells its callbacks.
		final ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
		// The active network is set before calling back because the plugin reads it, not the
		// network passed in; null means offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (final ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			callback.onLost(ShadowNetwork.newInstance(1));
		}
		app.awaitScript("offline");
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (final ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			callback.onAvailable(ShadowNetwork.newInstance(2));
		}
		app.awaitScript("online");

		// The process goes to the background and comes back, as ProcessLifecycleOwner tells the application.
		final BaseApplication application = (BaseApplication) app.activity.getApplication();
		application.onStop(ProcessLifecycleOwner.get());
		app.awaitScript("background");
		application.onStart(ProcessLifecycleOwner.get());
		app.awaitScript("foreground");
	}

	@Test
	public void theBackKeyGoesToThePageUnlessABackKeyRuleLetsItThrough() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("event", "e1");
		// With no back key rule the press goes to the page as backbutton and the activity stays.
		pressBack(app);
		app.awaitScript("backbutton");
		assertFalse(app.activity.isFinishing());

		// A rule whose urlPattern matches paths starting with /index and whose enable is true lets
		// the press through.
		ContentsManager.InstanceHolder.INSTANCE.config = new ContentsConfig(app.activity, new JSONObject(
			"{\"backKeyRules\":[{\"urlPattern\":\"^/index\",\"enable\":true}]}"));
		// Counted before the press; the same count afterwards shows no backbutton script was sent.
		final int scripts = app.scripts().size();
		pressBack(app);
		assertTrue(app.activity.isFinishing());
		assertEquals(scripts, app.scripts().size());
	}

	@Test
	public void intentsChooseThePageTheWebViewOpens() throws Exception {
		final AppHarness app = AppHarness.launch();
		// A relative URI in a VIEW_INTERNAL intent is loaded from the local server with its query
		// kept.
		app.activity.onNewIntent(new Intent("action.VIEW_INTERNAL", Uri.parse("/index.html?internal")));
		assertLoaded(app, "/index.html?internal");

		app.activity.onNewIntent(new Intent("NATIVE_NOTIFICATION_CLICK_ACTION")
			.putExtra("native_notification_click_url", "/index.html?clicked"));
		assertLoaded(app, "/index.html?clicked");

		// A deep link of the app's own scheme opens the page the shipped URL modifier rule makes of it.
		app.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.applicationIds[0] + "://open/index.html?deep"))
			.addCategory(Intent.CATEGORY_BROWSABLE));
		assertLoaded(app, "/index.html?deep");
	}

	@Test
	public void systemBarsFollowTheRuleOfThePagesUrl() throws Exception {
		final AppHarness app = AppHarness.launch();
		final WebView webView = app.webView;
		final WebViewClient client = shadowOf(webView).getWebViewClient();
		final WindowInsetsControllerCompat bars = app.activity.insetsController;
		ContentsManager.InstanceHolder.INSTANCE.config = new ContentsConfig(app.activity, new JSONObject(
			"{\"statusBarRules\":{\"^/index\":{\"backgroundColor\":\"#FF0000\",\"style\":\"light\"}},"
				+ "\"navigationBarRules\":{\"^/index\":{\"hideBar\":true}}}"));

		// Called by hand with the loaded URL so the rules just set are applied to the current
		// page.
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		app.idle();
		// style light gives light status bar icons, hideBar gives hidden bars that show briefly on
		// a swipe, and #FF0000 colours the top container red.
		assertTrue(bars.isAppearanceLightStatusBars());
		assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
		assertEquals(Color.RED, ((ColorDrawable) app.activity.contentsFragment.topContainer.getBackground()).getColor());

		// A URL no rule matches gets the default: the theme's colour, dark style, both bars shown.
		client.onPageFinished(webView, "https://example.com/");
		app.idle();
		assertFalse(bars.isAppearanceLightStatusBars());
		assertEquals(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT, bars.getSystemBarsBehavior());
		assertEquals(ContentsManager.InstanceHolder.INSTANCE.defaultBarColor,
			((ColorDrawable) app.activity.contentsFragment.topContainer.getBackground()).getColor());
	}

	/**
	 * A full press, down then up, then idle so any resulting script is recorded.
	 */
	private static void pressBack(final AppHarness app) {
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.idle();
	}

	/**
	 * Only the localhost prefix and the path suffix are checked, since the port is not fixed.
	 */
	private static void assertLoaded(final AppHarness app, final String path) {
		app.idle();
		final String url = shadowOf(app.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://localhost:") && url.endsWith(path));
	}
}

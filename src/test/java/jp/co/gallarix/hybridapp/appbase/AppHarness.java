/*
 * Launches the app under Robolectric and acts as the page: calls go into the Bridge, and every
 * script the app evaluates back is collected by reading the WebView shadow after each main-looper
 * task. Call ids run call1, call2 and so on per harness, and answer() cuts the value out of the
 * dispatch script that quotes the id. The test thread both runs the main looper and sleeps between
 * polls, so every wait is a bounded loop.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.syroto.app.eakramen.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test harness shared by the app's tests: starts the app as Android would and plays the page's
 * side of the Bridge (JavaScript does not run under Robolectric).
 *
 * <pre>
 * AppHarness app = AppHarness.launch();        // launcher intent, waits for the localhost page
 * app.create("console", "c1");                 // = app.bridge.createExecutor(app.group, ...)
 * String id = app.call("c1", "info", "{\"message\":\"hi\"}");
 * String js = app.awaitScript(id);             // window['dispatch'](...'bridge', 'c1', id ...)
 * String value = app.answer("c1", "info", "{}"); // call + the value after the call id ("" for none)
 * </pre>
 * launch() releases GROUP (ApiManager is static and keeps an earlier test's executors) and
 * registers the callback names BRIDGE / DISPATCH / NOTIFY as the page would. An answer
 * is {@code window['dispatch']('bridge', executorId, callId, value...)}; an error adds a fifth
 * argument, {@code null, {"code":n,"message":...}}; events of an "event" executor come the same
 * way with the event name for callId. call() runs on the main thread, so a permission-gated
 * method must have its permissions granted first (shadowOf(app).grantPermissions) or it waits.
 */
public final class AppHarness {
	public static final String GROUP = "test";
	public static final String BRIDGE = "bridge";
	public static final String DISPATCH = "dispatch";
	public static final String NOTIFY = "notify";

	public final AppActivity activity;
	public final WebView webView;
	public final ApiBridge bridge;
	public final String group = GROUP;
	/**
	 * Every distinct script seen since launch, oldest first; never cleared, so a script recorded
	 * early still matches later.
	 */
	private final List<String> scripts = new ArrayList<>();
	private String last;
	private int calls;

	private AppHarness(final AppActivity activity, final WebView webView) {
		this.activity = activity;
		this.webView = webView;
		// The object the WebView registered under "Bridge", so calls go where the page's would.
		this.bridge = (ApiBridge) shadowOf(webView).getJavascriptInterface("Bridge");
		assertNotNull("Bridge attached", bridge);
		bridge.release(GROUP);
		bridge.register(BRIDGE, DISPATCH, NOTIFY);
	}

	/** Starts AppActivity from the manifest's launcher intent and waits for the localhost page. */
	public static AppHarness launch() {
		// Setting up the androidx startup provider runs the app's initializers, as the system
		// would, before the activity starts.
		Robolectric.setupContentProvider(InitializationProvider.class,
			"jp.co.syroto.app.eakramen.androidx-startup");
		final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("jp.co.syroto.app.eakramen");
		assertNotNull("launcher intent", launcher);
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
		// Up to 500 rounds of 100 ms of looper time plus a 10 ms real sleep.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			final ContentsFragment fragment = activity.contentsFragment;
			// The fragment and its WebView may not exist yet, so both are checked for null first.
			final String url = fragment == null || fragment.webView == null ? null
				: shadowOf(fragment.webView).getLastLoadedUrl();
			if (url != null && url.startsWith("http://localhost")) {
				return new AppHarness(activity, fragment.webView);
			}
			sleep();
		}
		fail("the WebView never loaded the localhost page");
		return null;
	}

	/** Creates the executor executorId of API apiName in GROUP, as a page would. */
	public void create(final String apiName, final String executorId) {
		bridge.createExecutor(GROUP, apiName, executorId);
	}

	/** Calls method of executor executorId with the JSON text args, as a page would; returns the call id. */
	public String call(final String executorId, final String method, final String jsonArgs) {
		// For example the third call of a harness gets "call3", whatever the executor.
		final String callId = "call" + (++calls);
		bridge.execute(GROUP, executorId, method, callId, jsonArgs);
		idle();
		return callId;
	}

	/** Runs the main looper's due tasks, recording each script evaluated into the page. */
	public void idle() {
		// One task at a time, recording after each, because a later task can replace the shadow's
		// last evaluated script; idling in one go would keep only the final one.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			record();
		}
		// Catches a script evaluated before this method ran, when the looper was already idle.
		record();
	}

	/** Every script evaluated into the page since launch, oldest first. */
	public List<String> scripts() {
		idle();
		return scripts;
	}

	/** Waits (up to 10 s) for a script that names the call id and returns it. */
	public String awaitScript(final String callId) {
		for (int i = 0; i < 1000; i++) {
			for (final String script : scripts()) {
				// The quotes keep "call1" from matching "call12".
				if (script.contains("'" + callId + "'")) {
					return script;
				}
			}
			sleep();
		}
		fail("no script for " + callId + " in " + scripts);
		return null;
	}

	/** Calls method as call() does and returns the page's answer as answer(callId) does. */
	public String answer(final String executorId, final String method, final String jsonArgs) {
		return answer(call(executorId, method, jsonArgs));
	}

	/**
	 * Waits for the dispatch that answers the call id (or carries the event of that name) and returns
	 * the value text after it: "" for none, "null, {...}" for an error.
	 */
	public String answer(final String callId) {
		final String script = awaitScript(callId);
		// value indexes the character after the quoted id; for example in ...('bridge', 'c1',
		// 'call1', 42); it points at ", 42);".
		final int value = script.indexOf("'" + callId + "'") + callId.length() + 2;
		// Ensures the match came from a bridge dispatch and not from another script quoting the
		// id.
		assertTrue(script, script.startsWith("window['" + DISPATCH + "'] && window['" + DISPATCH + "']('" + BRIDGE + "', '")
			&& script.endsWith(");"));
		// Skipping ", " and the closing ");" gives "42"; for ...'call1'); nothing is left, so ""
		// is returned.
		return script.substring(script.startsWith(", ", value) ? value + 2 : value, script.length() - 2);
	}

	private void record() {
		final String script = shadowOf(webView).getLastEvaluatedJavascript();
		// Compares references, so repeated reads of one evaluation are added once.
		if (script != null && script != last) {
			scripts.add(script);
			last = script;
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

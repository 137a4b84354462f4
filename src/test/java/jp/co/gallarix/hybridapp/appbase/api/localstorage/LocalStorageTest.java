package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's localstorage lives in the app's LevelDB, so it outlives the activity and the application. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
	private static String answer(final AppHarness app, final String executorId, final String method, final String args) {
		final String id = app.call(executorId, method, args);
		final String script = app.awaitScript(id);
		final String prefix = "window['dispatch'] && window['dispatch']('bridge', '" + executorId + "', '" + id + "'";
		assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
		return script.substring(prefix.length(), script.length() - 2);
	}

	@Test
	public void valuesSurviveRecreatingTheActivityAndTheApplication() {
		final AppHarness first = AppHarness.launch();
		first.bridge.createExecutor(AppHarness.GROUP, "localstorage", "s1");
		answer(first, "s1", "setItem", "{\"key\":\"greeting\",\"value\":\"hello\"}");
		answer(first, "s1", "setItem", "{\"key\":\"gone\",\"value\":\"x\"}");
		answer(first, "s1", "removeItem", "{\"key\":\"gone\"}");
		first.activity.finish();

		// The application ends (the database is closed) and starts again (reopened from its files).
		final Application application = RuntimeEnvironment.getApplication();
		application.onTerminate();
		assertTrue(new File(application.getFilesDir(), "localstorage/CURRENT").isFile());
		application.onCreate();

		final AppHarness second = AppHarness.launch();
		second.bridge.createExecutor(AppHarness.GROUP, "localstorage", "s2");
		assertEquals(", \"hello\"", answer(second, "s2", "getItem", "{\"key\":\"greeting\"}"));
		assertEquals(", null", answer(second, "s2", "getItem", "{\"key\":\"gone\"}"));
		assertEquals(", 1", answer(second, "s2", "getLength", "null"));
		assertEquals(", \"greeting\"", answer(second, "s2", "getKey", "{\"index\":0}"));
		assertEquals("", answer(second, "s2", "clear", "null"));
		assertEquals(", 0", answer(second, "s2", "getLength", "null"));
	}
}

/*
 * Writes and removes items through one localstorage executor, finishes the activity, and
 * terminates and recreates the application. It then reads through a new harness and executor to
 * show that only the kept item remains. The CURRENT file under files/localstorage is checked
 * between onTerminate and onCreate, so the store must already be on disk while the application is
 * down.
 */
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
	@Test
	public void valuesSurviveRecreatingTheActivityAndTheApplication() {
		final AppHarness first = AppHarness.launch();
		first.create("localstorage", "s1");
		first.answer("s1", "setItem", "{\"key\":\"greeting\",\"value\":\"hello\"}");
		first.answer("s1", "setItem", "{\"key\":\"gone\",\"value\":\"x\"}");
		first.answer("s1", "removeItem", "{\"key\":\"gone\"}");
		first.activity.finish();

		// The application ends (the database is closed) and starts again (reopened from its files).
		final Application application = RuntimeEnvironment.getApplication();
		application.onTerminate();
		// CURRENT is the file LevelDB keeps to name its current manifest, so its presence shows
		// the database was written under files/localstorage.
		assertTrue(new File(application.getFilesDir(), "localstorage/CURRENT").isFile());
		application.onCreate();

		final AppHarness second = AppHarness.launch();
		second.create("localstorage", "s2");
		assertEquals("\"hello\"", second.answer("s2", "getItem", "{\"key\":\"greeting\"}"));
		// A removed key answers null, the length counts only greeting, and getKey at index 0 gives
		// that key; clear answers empty and leaves the length at 0.
		assertEquals("null", second.answer("s2", "getItem", "{\"key\":\"gone\"}"));
		assertEquals("1", second.answer("s2", "getLength", "null"));
		assertEquals("\"greeting\"", second.answer("s2", "getKey", "{\"index\":0}"));
		assertEquals("", second.answer("s2", "clear", "null"));
		assertEquals("0", second.answer("s2", "getLength", "null"));
	}
}

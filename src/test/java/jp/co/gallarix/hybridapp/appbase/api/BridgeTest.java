/*
 * Runs page calls through the console API: app.create registers an API under an id, and app.answer
 * runs one method on it. Its answer strings read as a result followed by an error. A success
 * without a value answers an empty string, and a failure answers a null result followed by an
 * error object.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.syroto.app.eakramen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The page calls native APIs through Bridge; proved with the console API. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	@Test
	public void consoleInfoLogsUnderTheAppLabelAndAnswersTheCall() {
		final AppHarness app = AppHarness.launch();
		app.create("console", "c1");

		assertEquals("", app.answer("c1", "info", "{\"message\":\"hello page\"}"));
		final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(app.activity.getString(R.string.app_name));
		assertTrue(logs.stream().anyMatch(item -> item.type == Log.INFO && "hello page".equals(item.msg)));
	}

	@Test
	public void unknownMethodAndUnregisteredApiAnswerCode4AndConsoleWithoutMessageAnErrorWithoutDetail() {
		final AppHarness app = AppHarness.launch();
		app.create("console", "c1");
		app.create("nosuchapi", "x1");
		final String unknownMethod = app.call("c1", "shout", "{\"message\":\"m\"}");
		final String unregistered = app.call("x1", "info", "{\"message\":\"m\"}");

		for (final String id : new String[] {unknownMethod, unregistered}) {
			final String answer = app.answer(id);
			// Code 4 covers both a method the API lacks and an API name that was never registered.
			assertTrue(answer, answer.startsWith("null, {\"code\":4,"));
		}

		// warn without a message answers a null result and a null error, and logs nothing under
		// the given tag.
		assertEquals("null, null", app.answer("c1", "warn", "{\"tag\":\"T\"}"));
		assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
	}
}

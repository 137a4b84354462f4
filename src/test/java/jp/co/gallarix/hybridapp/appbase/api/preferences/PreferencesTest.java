/*
 * Checks that the preferences executor writes to the SharedPreferences file named by database and
 * reads values back as JSON strings. It also checks that a call without a key answers an error and
 * writes nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void setValueStoresInTheNamedPreferencesAndGetValueReadsItBack() {
		final AppHarness app = AppHarness.launch();
		app.create("preferences", "p1");

		assertEquals("", app.answer("p1", "setValue", "{\"key\":\"k\",\"value\":\"v1\",\"database\":\"db\"}"));
		// Reading straight from SharedPreferences shows the value is stored raw, without JSON
		// quotes, while getValue answers it quoted.
		assertEquals("v1", app.activity.getSharedPreferences("db", Context.MODE_PRIVATE).getString("k", null));

		assertEquals("\"v1\"", app.answer("p1", "getValue", "{\"key\":\"k\",\"database\":\"db\"}"));
	}

	@Test
	public void aMissingKeyAnswersCode1AndStoresNothing() {
		final AppHarness app = AppHarness.launch();
		app.create("preferences", "p2");
		final String answer = app.answer("p2", "setValue", "{\"value\":\"v1\",\"database\":\"db\"}");
		// The error answer begins with null, then an object with code 1, and the db file stays
		// empty.
		assertTrue(answer, answer.startsWith("null, {\"code\":1,"));
		assertTrue(app.activity.getSharedPreferences("db", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}

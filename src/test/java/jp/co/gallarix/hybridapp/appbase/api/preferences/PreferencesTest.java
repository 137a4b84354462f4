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
		app.bridge.createExecutor(AppHarness.GROUP, "preferences", "p1");

		final String set = app.call("p1", "setValue", "{\"key\":\"k\",\"value\":\"v1\",\"database\":\"db\"}");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'p1', '" + set + "');",
			app.awaitScript(set));
		assertEquals("v1", app.activity.getSharedPreferences("db", Context.MODE_PRIVATE).getString("k", null));

		final String get = app.call("p1", "getValue", "{\"key\":\"k\",\"database\":\"db\"}");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'p1', '" + get + "', \"v1\");",
			app.awaitScript(get));
	}

	@Test
	public void aMissingKeyAnswersCode1AndStoresNothing() {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "preferences", "p2");
		final String id = app.call("p2", "setValue", "{\"value\":\"v1\",\"database\":\"db\"}");

		final String script = app.awaitScript(id);
		assertTrue(script, script.contains("'" + id + "', null, {") && script.contains("\"code\":1"));
		assertTrue(app.activity.getSharedPreferences("db", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}

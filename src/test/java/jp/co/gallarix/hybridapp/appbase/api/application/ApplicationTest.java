package jp.co.gallarix.hybridapp.appbase.api.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Test
	public void openApplicationSettingsOpensThisAppsDetailsAndTerminateEndsTheTask() {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "application", "a1");

		final String open = app.call("a1", "openApplicationSettings", "null");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'a1', '" + open + "');",
			app.awaitScript(open));
		final Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals(Uri.parse("package:jp.co.syroto.app.eakramen"), started.getData());

		final String terminate = app.call("a1", "terminate", "null");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'a1', '" + terminate + "');",
			app.awaitScript(terminate));
		assertTrue(app.activity.isFinishing());
	}
}

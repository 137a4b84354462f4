/*
 * Calls the application API's two methods through the harness. openApplicationSettings starts the
 * system app-details screen for this app, and terminate finishes the activity; both answer an
 * empty string.
 */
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
		app.create("application", "a1");

		assertEquals("", app.answer("a1", "openApplicationSettings", "null"));
		final Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data URI uses the package: scheme with the app's own package name, so the details
		// screen shown is this app's.
		assertEquals(Uri.parse("package:jp.co.syroto.app.eakramen"), started.getData());

		assertEquals("", app.answer("a1", "terminate", "null"));
		assertTrue(app.activity.isFinishing());
	}
}

package jp.co.gallarix.hybridapp.appbase.api.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** On API 33+ the page asks for POST_NOTIFICATIONS through the bridge and the answer reaches it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void requestAuthorizationAsksForPostNotificationsAndAnswersThePage() {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "notification", "p1");
		final String before = app.call("p1", "getNotificationStatus", "null");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'p1', '" + before + "', {\"authorizationStatus\":0});",
			app.awaitScript(before));

		final String ask = app.call("p1", "requestAuthorization", "{}");
		final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'p1', '" + ask + "');", app.awaitScript(ask));

		final String after = app.call("p1", "getNotificationStatus", "null");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'p1', '" + after + "', {\"authorizationStatus\":2});",
			app.awaitScript(after));
	}
}

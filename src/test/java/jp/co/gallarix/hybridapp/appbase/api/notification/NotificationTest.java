/*
 * Calls the notification executor's getNotificationStatus and requestAuthorization. It grants
 * POST_NOTIFICATIONS through the shadow application and delivers the result to the activity by
 * hand. The status answers 0 before the grant and 2 after it, and the pending request answers
 * empty once the result arrives.
 */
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
		app.create("notification", "p1");
		assertEquals("{\"authorizationStatus\":0}", app.answer("p1", "getNotificationStatus", "null"));

		final String ask = app.call("p1", "requestAuthorization", "{}");
		final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		// The grant is made on the shadow application before the result is delivered, so the later
		// status read sees the permission as held and not only the callback's answer.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("", app.answer(ask));

		assertEquals("{\"authorizationStatus\":2}", app.answer("p1", "getNotificationStatus", "null"));
	}
}

/*
 * Follows one scheduled alert from the localnotification executor through AlarmManager to a posted
 * notification, using Robolectric's shadow alarm and notification managers. The test schedules an
 * alert and checks its exact alarm time. It then cancels the alarm and restarts the application to
 * show that the stored alert is armed again, fires it, and inspects the notification and its click
 * intent. Finally it checks that a one-shot alert is removed after delivery and that a repeating
 * alert is armed again.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** A scheduled alert is an exact alarm; when it fires, the app posts the notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	@Test
	public void scheduledAlertIsPostedWhenItsAlarmFires() {
		final AppHarness app = AppHarness.launch();
		// The user allows exact alarms; "default" is the channel the shipped contents declare.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		final NotificationManager notificationManager = app.activity.getSystemService(NotificationManager.class);
		app.create("localnotification", "n1");
		// A minute ahead, so the alarm lies in the future; schedule answers with the alertId as a
		// JSON string.
		final long fireDate = System.currentTimeMillis() + 60000;
		assertEquals("\"a1\"", app.answer("n1", "schedule", "{\"alertId\":\"a1\",\"alertTitle\":\"Lunch\","
			+ "\"alertBody\":\"Ramen is ready\",\"uri\":\"http://localhost/menu.html\",\"fireDate\":" + fireDate
			+ ",\"channelId\":\"default\"}"));

		final AlarmManager alarmManager = app.activity.getSystemService(AlarmManager.class);
		final ShadowAlarmManager alarms = shadowOf(alarmManager);
		assertEquals(fireDate, alarms.peekNextScheduledAlarm().triggerAtTime);
		// Alarms do not outlive a reboot: the application's next start arms the stored alert again.
		alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
		app.activity.getApplication().onTerminate();
		app.activity.getApplication().onCreate();
		final ShadowAlarmManager rearmed = shadowOf(app.activity.getApplication().getSystemService(AlarmManager.class));
		final ShadowAlarmManager.ScheduledAlarm alarm = rearmed.peekNextScheduledAlarm();
		// The alarm armed after onCreate, read through the application's AlarmManager, must carry
		// the same fireDate.
		assertEquals(fireDate, alarm.triggerAtTime);
		rearmed.fireAlarm(alarm);
		// idle lets the work started by the alarm run through to the posted notification before
		// the checks.
		app.idle();

		final List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, posted.size());
		final Notification notification = posted.get(0);
		assertEquals("default", notification.getChannelId());
		assertEquals("Lunch", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ramen is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent targets the main activity with action
		// NATIVE_NOTIFICATION_CLICK_ACTION and carries the alert's uri as a Uri extra.
		final Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("NATIVE_NOTIFICATION_CLICK_ACTION", click.getAction());
		assertEquals(Uri.parse("http://localhost/menu.html"), click.getParcelableExtra("native_notification_click_url"));
		assertEquals(app.activity.getComponentName(), click.getComponent());

		// A one-shot alert is gone once delivered: no alarm is left, and cancelling it finds no row.
		assertTrue(rearmed.getScheduledAlarms().isEmpty());
		// Cancelling the delivered alert fails with an error of code 1.
		assertTrue(app.answer("n1", "cancel", "{\"alertId\":\"a1\"}").startsWith("null, {\"code\":1,"));

		// A repeating alert is armed again once delivered (fired early here, so for its first date).
		app.answer("n1", "schedule", "{\"alertId\":\"a2\",\"alertBody\":\"Again\",\"fireDate\":" + fireDate
			+ ",\"repeatInterval\":\"minute\",\"channelId\":\"default\"}");
		// alarms comes from the activity's AlarmManager and here holds the a2 alarm; after it
		// fires, the next alarm is still at fireDate.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		app.idle();
		assertEquals(fireDate, alarms.peekNextScheduledAlarm().triggerAtTime);
	}
}

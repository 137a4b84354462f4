/*
 * Handles the broadcast that an armed local-notification alarm sends with an alert id. It loads
 * that id's schedule row and posts a notification whose tap opens the app's launch activity,
 * carrying the stored URL. It then cancels the fired alarm: a repeating schedule gets its next
 * alarm armed, and a one-shot schedule has its row deleted. The notification id and the
 * PendingIntent request code both come from alertId.hashCode(), so a later alert with the same id
 * replaces the shown notification.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

public final class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        // A broadcast without "alert_id" does nothing at all.
        if (alertId != null) {
            LocalNotificationDatabase database = new LocalNotificationDatabase(context);
            LocalNotificationScheduler.ScheduleInfo schedule = database.getSchedule(alertId);
            if (schedule != null) {
                // Only the component of the app's launch intent is reused. Without a launch intent
                // no notification is posted, but the cancelling and re-arming below still run.
                Intent baseIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (baseIntent != null) {
                    Intent clickIntent = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
                    // Activities above the launch activity are cleared when it is already running.
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = schedule.uri;
                    if (uri != null) {
                        clickIntent.putExtra("native_notification_click_url", uri);
                    }
                    clickIntent.setComponent(baseIntent.getComponent());
                    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                    // is added there. FLAG_UPDATE_CURRENT lets a newer click intent for the same
                    // alert id replace the extras of an older one.
                    int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                            PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent contentIntent = PendingIntent.getActivity(context, alertId.hashCode(), clickIntent, pendingIntentFlags);

                    // When BaseNotification returns no builder for the stored channel id, nothing
                    // is shown, yet the alarm is still cancelled and re-armed or cleared below.
                    NotificationCompat.Builder notificationBuilder = BaseNotification.getInstance().createBuilder(context, schedule.channelId);

                    if (notificationBuilder != null) {
                        if (schedule.title != null) {
                            notificationBuilder.setContentTitle(schedule.title);
                        } else {
                            // Without a stored title, the app's label is used.
                            notificationBuilder.setContentTitle(
                                    context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
                        }
                        if (schedule.subtitle != null) {
                            notificationBuilder.setSubText(schedule.subtitle);
                        }
                        // getIdentifier returns 0 when the app has no "ic_notification" mipmap,
                        // and then no small icon is set here.
                        int iconResId = context.getResources().getIdentifier("ic_notification",
                                "mipmap", context.getPackageName());
                        notificationBuilder.setContentText(schedule.body);
                        notificationBuilder.setContentIntent(contentIntent);
                        long currentTimeMillis = System.currentTimeMillis();
                        // The shown time is the moment of delivery, not the stored fire date.
                        notificationBuilder.setWhen(currentTimeMillis);
                        if (iconResId != 0) {
                            notificationBuilder.setSmallIcon(iconResId);
                        }
                        notificationBuilder.setAutoCancel(true);
                        // Auto-cancel removes the notification when tapped, and VISIBILITY_PRIVATE
                        // hides its content on a secure lock screen.
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        int notificationId = alertId.hashCode();
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(notificationId, notification);
                    }
                }
            }
            // Runs whether or not a notification was shown. The fired alarm is cancelled, then the
            // row is read again to decide what follows.
            LocalNotificationScheduler.cancel(context, alertId);
            LocalNotificationDatabase freshDatabase = new LocalNotificationDatabase(context);
            LocalNotificationScheduler.ScheduleInfo reloadedSchedule = freshDatabase.getSchedule(alertId);
            if (reloadedSchedule != null) {
                LocalNotificationScheduler.RepeatInterval interval = reloadedSchedule.interval;
                // A one-shot schedule is finished, so its row is deleted. A repeating one is armed
                // again from its stored first fire date, which schedule() moves past the current
                // time. Example: a DAY schedule first set for 09:00 three days ago fires now and
                // is armed for 09:00 tomorrow.
                if (LocalNotificationScheduler.RepeatInterval.NONE == interval) {
                    freshDatabase.cancelSchedule(alertId);
                    return;
                }
                LocalNotificationScheduler.schedule(context, alertId, reloadedSchedule.fireDate, interval);
            }
        }
    }
}

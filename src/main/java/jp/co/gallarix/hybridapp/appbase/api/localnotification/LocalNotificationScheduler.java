package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Calendar;

final class LocalNotificationScheduler {

    public enum RepeatInterval {
        /**
         * Zero marks NONE and MONTH. MONTH is stepped by calendar months and never by this value.
         */
        NONE("none", 0L),
        MINUTE("minute", 60000L),
        HOUR("HOUR", 3600000L),
        DAY("day", 86400000L),
        WEEK("week", 604800000L),
        MONTH("month", 0L);

        public final String label;
        public final long intervalMillis;

        RepeatInterval(String str, long j) {
            this.label = str;
            this.intervalMillis = j;
        }

        public static RepeatInterval fromLabel(String str) {
            switch (str) {
                case "minute":
                    return MINUTE;
                case "day":
                    return DAY;
                case "HOUR":
                    return HOUR;
                case "none":
                    return NONE;
                case "week":
                    return WEEK;
                case "month":
                    return MONTH;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public static class ScheduleInfo {
        public final String body;
        public final long fireDate;
        public final RepeatInterval interval;
        public final String subtitle;
        public final String title;
        public final Uri uri;
        public final String channelId;

        public ScheduleInfo(String str, String str2, String str3, Uri uri, long j, RepeatInterval repeatInterval, String str4) {
            this.title = str;
            this.subtitle = str2;
            this.body = str3;
            this.uri = uri;
            this.fireDate = j;
            this.interval = repeatInterval;
            this.channelId = str4;
        }
    }

    /**
     * Builds the alarm's broadcast to LocalNotificationReceiver. The same alert id always yields a
     * matching PendingIntent, which is how cancel() finds the one armed by schedule(). From API 31
     * the flag 67108864 (PendingIntent.FLAG_IMMUTABLE) is set.
     */
    public static PendingIntent createPendingIntent(Context context, String str) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", str);
        int i = 0;
        if (Build.VERSION.SDK_INT >= 31) {
            i = 67108864;
        }
        return PendingIntent.getBroadcast(context, str.hashCode(), intent, i);
    }

    public static void cancel(Context context, String alertId) {
        Object systemService = context.getSystemService("alarm");
        if (!(systemService instanceof AlarmManager)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) systemService;
        PendingIntent pendingIntent = createPendingIntent(context, alertId);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void rescheduleAll(Context context) {
        File databasePath = context.getDatabasePath("api_local_notification.db");
        // Opening the database would create the file. With no file there is nothing to reschedule,
        // and none is created.
        if (databasePath == null || !databasePath.exists()) {
            return;
        }
        LocalNotificationDatabase database = new LocalNotificationDatabase(context);
        String[] allAlertIds = database.getAllAlertIds();

        if (allAlertIds != null) {
            for (String str : allAlertIds) {
                ScheduleInfo schedule = database.getSchedule(str);
                if (schedule != null) {
                    // Any existing alarm is cleared before the alert is armed again.
                    cancel(context, str);
                    schedule(context, str, schedule.fireDate, schedule.interval);
                }
            }
        }
    }

    public static void schedule(Context context, String str, long j, RepeatInterval repeatInterval) {
        long currentTimeMillis = System.currentTimeMillis();
        // A one-shot or a future date is armed as given. Only a past repeating date is moved
        // forward.
        if (RepeatInterval.NONE != repeatInterval && currentTimeMillis >= j) {
            if (RepeatInterval.MONTH == repeatInterval) {
                Calendar createCalendarWithTimeZone = Calendar.getInstance();
                createCalendarWithTimeZone.setTimeInMillis(j);
                Calendar createCalendarWithTimeZone2 = Calendar.getInstance();
                createCalendarWithTimeZone2.setTimeInMillis(currentTimeMillis);
                // Calendar fields 5, 11, 12, 13 and 14 are day of month, hour, minute, second and
                // millisecond, so the first date's day and time are placed in the current month. A
                // lenient Calendar rolls a day past the month's end into the next month, e.g. the
                // 31st in April becomes 1 May.
                createCalendarWithTimeZone2.set(5, createCalendarWithTimeZone.get(5));
                createCalendarWithTimeZone2.set(11, createCalendarWithTimeZone.get(11));
                createCalendarWithTimeZone2.set(12, createCalendarWithTimeZone.get(12));
                createCalendarWithTimeZone2.set(13, createCalendarWithTimeZone.get(13));
                createCalendarWithTimeZone2.set(14, createCalendarWithTimeZone.get(14));
                j = createCalendarWithTimeZone2.getTime().getTime();
                // If that moment has already passed this month, it moves one month on, with
                // December wrapping to January of the next year.
                if (j < currentTimeMillis) {
                    int i = createCalendarWithTimeZone2.get(Calendar.MONTH);
                    int i2 = createCalendarWithTimeZone2.get(Calendar.YEAR);
                    int i3 = i + 1;
                    if (i3 > 11) {
                        i2++;
                        i3 = 0;
                    }
                    createCalendarWithTimeZone2.set(Calendar.MONTH, i3);
                    createCalendarWithTimeZone2.set(Calendar.YEAR, i2);
                    j = createCalendarWithTimeZone2.getTime().getTime();
                }
            } else {
                long j2 = repeatInterval.intervalMillis;
                // This gives the next multiple of the interval after now, counted from the first
                // date. E.g. first date 10:00, now 10:25, HOUR: 25 min have passed and 60 - 25 =
                // 35, so the alarm is set for 11:00. An exact multiple gives now plus a full
                // interval.
                j = currentTimeMillis + (j2 - ((currentTimeMillis - j) % j2));
            }
        }
        Object systemService = context.getSystemService("alarm");
        if (systemService instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) systemService;
            // From API 31, nothing is armed without exact-alarm permission. Type 0 is RTC_WAKEUP,
            // so j is wall-clock time and the device wakes for it, even when idle.
            if (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(0, j, createPendingIntent(context, str));
            }
        }
    }
}

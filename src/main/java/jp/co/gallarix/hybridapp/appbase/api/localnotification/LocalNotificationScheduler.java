/*
 * Arms and cancels the exact alarms that drive local notifications; each alarm is a broadcast to
 * LocalNotificationReceiver identified only by its alert id. schedule() moves a passed first fire
 * date of a repeating schedule to its next time ahead and sets an RTC_WAKEUP alarm. cancel()
 * removes the alarm for an id, and rescheduleAll() re-arms every row kept by
 * LocalNotificationDatabase. Repeat intervals are stored as text labels and parsed back by
 * RepeatInterval.fromLabel.
 */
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

    /**
     * intervalMillis is 0 for NONE and MONTH, and schedule() never divides by it for those two:
     * NONE skips the adjustment, and MONTH steps by calendar months.
     */
    public enum RepeatInterval {
        NONE("none", 0L),
        MINUTE("minute", 60000L),
        /**
         * HOUR's label is upper case and fromLabel matches it exactly, so a stored "hour" would
         * not parse.
         */
        HOUR("HOUR", 3600000L),
        DAY("day", 86400000L),
        WEEK("week", 604800000L),
        MONTH("month", 0L);

        public final String label;
        public final long intervalMillis;

        RepeatInterval(String label, long intervalMillis) {
            this.label = label;
            this.intervalMillis = intervalMillis;
        }

        /**
         * Matching is exact and case sensitive. Any other label throws IllegalArgumentException,
         * and a null label throws NullPointerException from the String switch.
         */
        public static RepeatInterval fromLabel(String label) {
            switch (label) {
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

    /**
     * Holds one schedule row as read from the database. fireDate is in milliseconds since the
     * epoch, the unit schedule() compares with System.currentTimeMillis().
     */
    public static class ScheduleInfo {
        public final String body;
        public final long fireDate;
        public final RepeatInterval interval;
        public final String subtitle;
        public final String title;
        public final Uri uri;
        public final String channelId;

        public ScheduleInfo(String title, String subtitle, String body, Uri uri, long fireDate, RepeatInterval interval, String channelId) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.interval = interval;
            this.channelId = channelId;
        }
    }

    /**
     * Builds the alarm's broadcast to LocalNotificationReceiver. The same alert id always yields a
     * matching PendingIntent, which is how cancel() finds the one armed by schedule(). From API 31
     * the flag PendingIntent.FLAG_IMMUTABLE is set.
     */
    public static PendingIntent createPendingIntent(Context context, String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", alertId);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, flags);
    }

    /**
     * Cancels the armed alarm for the id and also the PendingIntent itself; nothing happens when
     * the alarm service is unavailable.
     */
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
        // Returning when the file is absent keeps this call from creating an empty database, since
        // the helper creates the file on first open.
        File databasePath = context.getDatabasePath("api_local_notification.db");
        if (databasePath == null || !databasePath.exists()) {
            return;
        }
        LocalNotificationDatabase database = new LocalNotificationDatabase(context);
        String[] allAlertIds = database.getAllAlertIds();

        // getAllAlertIds gives null for an empty table or a failed query, and then nothing is
        // re-armed. Each stored id is cancelled first and then scheduled again from its first fire
        // date.
        if (allAlertIds != null) {
            for (String alertId : allAlertIds) {
                ScheduleInfo schedule = database.getSchedule(alertId);
                if (schedule != null) {
                    cancel(context, alertId);
                    schedule(context, alertId, schedule.fireDate, schedule.interval);
                }
            }
        }
    }

    /**
     * Only a repeating schedule whose fire date has passed is moved. A future date, or any NONE
     * schedule, is armed at the given time as it is.
     */
    public static void schedule(Context context, String alertId, long fireDate, RepeatInterval repeatInterval) {
        long currentTimeMillis = System.currentTimeMillis();
        if (RepeatInterval.NONE != repeatInterval && currentTimeMillis >= fireDate) {
            if (RepeatInterval.MONTH == repeatInterval) {
                Calendar firstCalendar = Calendar.getInstance();
                firstCalendar.setTimeInMillis(fireDate);
                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.setTimeInMillis(currentTimeMillis);
                // The fields copied are day of month, hour, minute, second and
                // millisecond, so the first date's day and time are placed in the current month. A
                // lenient Calendar rolls a day past the month's end into the next month, e.g. the
                // 31st in April becomes 1 May.
                nextCalendar.set(Calendar.DAY_OF_MONTH, firstCalendar.get(Calendar.DAY_OF_MONTH));
                nextCalendar.set(Calendar.HOUR_OF_DAY, firstCalendar.get(Calendar.HOUR_OF_DAY));
                nextCalendar.set(Calendar.MINUTE, firstCalendar.get(Calendar.MINUTE));
                nextCalendar.set(Calendar.SECOND, firstCalendar.get(Calendar.SECOND));
                nextCalendar.set(Calendar.MILLISECOND, firstCalendar.get(Calendar.MILLISECOND));
                fireDate = nextCalendar.getTime().getTime();
                // If that day and time has already passed this month, the same day and time one
                // month later is used, with December rolling over to January of the next year.
                // Example: a first fire of 15 January 10:00 and a current time of 20 March give 15
                // March 10:00, which is past, so the result is 15 April 10:00.
                if (fireDate < currentTimeMillis) {
                    int month = nextCalendar.get(Calendar.MONTH);
                    int year = nextCalendar.get(Calendar.YEAR);
                    int nextMonth = month + 1;
                    if (nextMonth > Calendar.DECEMBER) {
                        year++;
                        nextMonth = Calendar.JANUARY;
                    }
                    nextCalendar.set(Calendar.MONTH, nextMonth);
                    nextCalendar.set(Calendar.YEAR, year);
                    fireDate = nextCalendar.getTime().getTime();
                }
            } else {
                long intervalMillis = repeatInterval.intervalMillis;
                // Gives the next multiple of the interval after now, counted from the first fire
                // date. Example: with fireDate 0, interval 60000 and now 150000, the remainder is
                // 30000, so fireDate becomes 180000. With now 120000 the remainder is 0 and the
                // result is also 180000, never now itself.
                fireDate = currentTimeMillis + (intervalMillis - ((currentTimeMillis - fireDate) % intervalMillis));
            }
        }
        Object systemService = context.getSystemService("alarm");
        if (systemService instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) systemService;
            // From API 31, nothing is armed without exact-alarm permission. With RTC_WAKEUP,
            // fireDate is wall-clock time and the device wakes for it, even when idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                // createPendingIntent yields a matching intent for the same id, so arming again
                // replaces any earlier alarm for that id rather than adding a second one.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireDate, createPendingIntent(context, alertId));
            }
        }
    }
}

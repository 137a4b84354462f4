/*
 * Sets up the local-notification bridge: it looks up the alarm service once and registers seven
 * call names. Each name is bound to a LocalNotificationMethod with its own selector; three take a
 * JSON argument object and four take none.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalNotification extends ApiExecutor {

    public final AlarmManager alarmManager;

    public LocalNotification(Context context) {
        super(context);
        Object systemService = this.context.getSystemService("alarm");
        // The field is null when the "alarm" service is missing or of another type, and users of
        // the field then see null.
        this.alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        registerNoArgMethod("canScheduleExactAlarms", new LocalNotificationMethod(this, 4));
        registerNoArgMethod("showAlarmAndReminderSettings", new LocalNotificationMethod(this, 0));
        registerObjectArgsMethod("schedule", new LocalNotificationMethod(this, 1));
        registerObjectArgsMethod("cancel", new LocalNotificationMethod(this, 2));
        registerNoArgMethod("cancelAll", new LocalNotificationMethod(this, 3));
        registerNoArgMethod("getBadgeNumber", new LocalNotificationMethod(this, 5));
        registerObjectArgsMethod("setBadgeNumber", new LocalNotificationMethod(this, 6));
    }
}

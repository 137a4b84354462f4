/*
 * Bridges local-notification calls to Android alarm scheduling and a SQLite Schedule table,
 * choosing behaviour by the methodId fixed at construction. The JSON overload either validates and
 * stores a new alert and then schedules it, cancels one alert by id, or echoes back a badge
 * number. The no-argument overload requests or reports the exact-alarm permission, or wipes every
 * scheduled alert. Each branch answers the callbackId through the owning LocalNotification's
 * dispatchEvent, sendErrorCode or reportError, or, for the permission request, through
 * ExactAlarmPermissionCallback.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.OptionUtils;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.DeferredApiTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ids 1 and 2 are handled only by the JSON overload, and 0, 3 and 4 only by the no-argument one;
 * any other id falls to the default branch of whichever overload is called.
 */
public final class LocalNotificationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    public final int methodId;

    /**
     * Owner supplying context, alarmManager and the callbacks used to answer the caller.
     */
    public final LocalNotification notification;

    public LocalNotificationMethod(LocalNotification notification, int methodId) {
        this.methodId = methodId;
        this.notification = notification;
    }

    @Override
    public void invoke(String callbackId, JSONObject data) {

        switch (methodId) {

            // Validates the options, writes a row to the Schedule table and only then registers
            // the alarm; the given or generated alertId is sent back to the caller.
            case 1: {
                String alertId;
                String alertTitle;
                String alertSubTitle;
                String alertBody;
                String alertAction;
                Uri uri = null;
                Long fireDate;

                // fireDateの既定値、および過去日時の判定に使う現在時刻
                final long now = System.currentTimeMillis();

                Integer badge;
                String interval;
                String channelId;

                try {
                    // 32 lowercase hex characters, a random UUID with its four hyphens removed;
                    // used only when data has no alertId key.
                    final String newAlertId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    alertId = (String) (data.has("alertId") ? JSONUtilities.readStringOption("alertId", data) : OptionUtils.of(newAlertId)).get();
                    alertTitle = JSONUtilities.readOptionalString("alertTitle", data).orNull();
                    alertSubTitle = JSONUtilities.readOptionalString("alertSubTitle", data).orNull();
                    // alertBody and, below, channelId use get where the other fields use orNull,
                    // so leaving either out ends in the catch below with error code 1.
                    alertBody = JSONUtilities.readOptionalString("alertBody", data).get();
                    alertAction = JSONUtilities.readOptionalString("alertAction", data).orNull();

                    final String uriStr = JSONUtilities.readOptionalString("uri", data).orNull();

                    // Defaults to now, so an omitted fireDate passes the past-date check (now <
                    // now is false) and is stored for the current time.
                    fireDate = (Long) JSONUtilities.readLongOrDefault(data, "fireDate", now).get();
                    badge = JSONUtilities.readIntOrDefault(data, "badge", 0).get();

                    final String intervalStr = JSONUtilities.readOptionalString("repeatInterval", data).orNull();

                    channelId = JSONUtilities.readOptionalString("channelId", data).get();

                    final LocalNotificationScheduler.RepeatInterval repeatInterval;

                    // No repeatInterval means a one-shot alert; any string other than the five
                    // listed units, for example "year", is rejected with code 1 before anything is
                    // stored.
                    if (intervalStr == null) {
                        repeatInterval = LocalNotificationScheduler.RepeatInterval.NONE;
                    } else {

                        switch (intervalStr) {
                            case "minute":
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                                break;
                            case "hour":
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.HOUR;
                                break;
                            case "day":
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.DAY;
                                break;
                            case "week":
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.WEEK;
                                break;
                            case "month":
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.MONTH;
                                break;
                            default:
                                notification.sendErrorCode(callbackId, 1);
                                return;
                        }
                    }

                    if (uriStr != null) {
                        uri = Uri.parse(uriStr);
                    }

                    // Example: with now = 1000, a fireDate of 999 fails with code 1, while 1000 is
                    // accepted.
                    if (fireDate < now) {
                        notification.sendErrorCode(callbackId, 1);
                        return;
                    }

                    // From Android 12 (API 31) exact alarms need a grant; without it, or without
                    // an AlarmManager, code 1000 is returned so the caller can tell it apart from
                    // bad input, and nothing is written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        final AlarmManager alarmManager = notification.alarmManager;

                        if (alarmManager == null || !alarmManager.canScheduleExactAlarms()) {
                            notification.sendErrorCode(callbackId, 1000);
                            return;
                        }
                    }

                    final Context context = this.notification.context;
                    final LocalNotificationDatabase database = new LocalNotificationDatabase(context);

                    // created and updated receive the same timestamp on insert.
                    final long created = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("alert_id", alertId);
                    // Optional text columns are put only when present, so an absent value is left
                    // out of the insert entirely.
                    if (alertTitle != null) {
                        values.put("alert_title", alertTitle);
                    }
                    if (alertSubTitle != null) {
                        values.put("alert_subtitle", alertSubTitle);
                    }
                    values.put("alert_body", alertBody);
                    if (alertAction != null) {
                        values.put("alert_action", alertAction);
                    }
                    if (uri != null) {
                        values.put("uri", uri.toString());
                    }
                    values.put("fire_date", fireDate);
                    values.put("badge", badge);
                    values.put("interval", repeatInterval.label);
                    values.put("channel_id", channelId);
                    values.put("created", Long.valueOf(created));
                    values.put("updated", Long.valueOf(created));

                    // The insert runs in its own transaction, and the database is closed in
                    // finally whether or not it succeeded.
                    SQLiteDatabase db = database.openHelper.getWritableDatabase();
                    db.beginTransaction();
                    long rowId = -1L;
                    try {
                        // insert returns -1 on failure; a thrown SQLiteException also leaves rowId
                        // at -1.
                        rowId = db.insert("Schedule", null, values);
                        db.setTransactionSuccessful();
                    } catch (SQLiteException e) {
                        // 登録に失敗した場合はrowIdが-1のまま
                    } finally {
                        db.endTransaction();
                        db.close();
                    }

                    // The alarm is registered only after the row exists, so a failed insert never
                    // leaves an alarm without a stored schedule.
                    if (0 < rowId) {
                        LocalNotificationScheduler.schedule(context, alertId, fireDate, repeatInterval);
                    }

                    if (0 < rowId) {
                        notification.dispatchEvent(callbackId, alertId);
                    } else {
                        // A failed insert is reported through reportError with no detail rather
                        // than through an error code.
                        notification.reportError(callbackId, null);
                    }
                } catch (JSONException | NoSuchElementException e) {
                    // NoSuchElementExceptionは必須項目が無い場合にget等で発生する可能性がある
                    notification.sendErrorCode(callbackId, 1);
                }
                break;
            }

            // Cancels by the required alertId. The alarm is cancelled first, whether or not a row
            // exists, and then the row is removed; a false from cancelSchedule returns code 1 even
            // though the alarm cancel has already run.
            case 2: {
                try {
                    String alertId = JSONUtilities.readOptionalString("alertId", data).get();

                    Context context = notification.context;
                    LocalNotificationScheduler.cancel(context, alertId);

                    LocalNotificationDatabase database = new LocalNotificationDatabase(context);

                    boolean result = database.cancelSchedule(alertId);

                    if (result) {
                        notification.dispatchEvent(callbackId);
                    } else {
                        notification.sendErrorCode(callbackId, 1);
                    }

                } catch (JSONException | NoSuchElementException e) {
                    // NoSuchElementExceptionは必須項目が無い場合にget等で発生する可能性がある
                    notification.sendErrorCode(callbackId, 1);
                }
                break;
            }

            // Any other id only reads badge (default 0) and echoes it back; unlike the other
            // branches it catches only JSONException.
            default: {
                try {
                    int badge = JSONUtilities.readIntOrDefault(data, "badge", 0).get();
                    notification.dispatchEvent(callbackId, badge);
                } catch (JSONException e) {
                    notification.sendErrorCode(callbackId, 1);
                }
                break;
            }
        }
    }

    @Override
    public void invoke(String callbackId) {

        switch (methodId) {

            // On Android 12+ asks the user for the exact-alarm grant, handing the outcome to
            // ExactAlarmPermissionCallback on the UI thread; older versions need no grant and
            // answer true at once.
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // 明示的にexact alarmの許可ダイアログ表示を要求する
                    // ダイアログを表示するaction
                    final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // The package: URI points the settings screen at this app.
                    intent.setData(Uri.parse("package:" + notification.context.getPackageName()));

                    notification.runOnUiThread(new DeferredApiTask(notification, intent,
                            new ExactAlarmPermissionCallback(notification, callbackId), 1
                    ));
                } else {
                    notification.dispatchEvent(callbackId, true);
                }
                break;
            }

            case 3: {
                // 全ての通知予約とデータベースを削除する
                Context context = notification.context;

                // Cleanup runs only when the alarm service is an AlarmManager; the event is
                // dispatched either way.
                Object alarm = context.getSystemService(Context.ALARM_SERVICE);
                if (alarm instanceof AlarmManager) {

                    LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                    // The ids are read before the file is deleted, because the alarms are
                    // cancelled by these ids and the list is gone afterwards.
                    String[] alertIds = database.getAllAlertIds();

                    if (alertIds != null) {
                        for (String alertId : alertIds) {
                            LocalNotificationScheduler.cancel(context, alertId);
                        }
                    }

                    // Removes the whole database file rather than its rows.
                    File path = context.getDatabasePath("api_local_notification.db");
                    if (path != null) {
                        SQLiteDatabase.deleteDatabase(path);
                    }
                }
                notification.dispatchEvent(callbackId);
                break;
            }

            // Reports whether exact alarms may be scheduled, using the same test applied before
            // storing an alert; the answer is always true below Android 12.
            case 4: {
                boolean allow;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final AlarmManager alarmManager = notification.alarmManager;

                    allow = alarmManager != null && alarmManager.canScheduleExactAlarms();
                } else {
                    allow = true;
                }

                notification.dispatchEvent(callbackId, allow);
                break;
            }

            // Unknown no-argument ids just answer 0.
            default: {
                notification.dispatchEvent(callbackId, 0);
                break;
            }
        }
    }
}

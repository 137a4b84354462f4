/*
 * Keeps scheduled local notifications in the SQLite table "Schedule", keyed by a unique alert id,
 * so that alarms can be re-armed and their content rebuilt when they fire. Each public method
 * opens the database through the helper, runs one query or delete, and closes the database in a
 * finally block, so nothing stays open between calls. SQLite errors are swallowed and show up as
 * the empty result, false or null. The helper creates the table on first open and accepts only
 * schema version 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class LocalNotificationDatabase {
    /**
     * Column names of the Schedule table, used by the queries below and matching the CREATE TABLE
     * statement in OpenHelper.onCreate.
     */
    private static final String ALERT_ACTION = "alert_action";
    private static final String ALERT_BODY = "alert_body";
    private static final String ALERT_ID = "alert_id";
    private static final String ALERT_SUBTITLE = "alert_subtitle";
    private static final String ALERT_TITLE = "alert_title";
    private static final String BADGE = "badge";
    private static final String CHANNEL_ID = "channel_id";
    private static final String CREATED = "created";
    private static final String FIRE_DATE = "fire_date";
    private static final String INTERVAL = "interval";
    private static final String SCHEDULE_TABLE_NAME = "Schedule";
    private static final String URI = "uri";

    public final OpenHelper openHelper;

    public LocalNotificationDatabase(Context context) {
        // Constructing the helper opens nothing; the file is created or opened on the first
        // getWritableDatabase or getReadableDatabase call.
        this.openHelper = new OpenHelper(context, "api_local_notification.db", null, OpenHelper.CURRENT_DATABASE_VERSION);
    }

    /**
     * Deletes the row for one alert id inside a transaction and reports whether anything was
     * removed.
     */
    public final boolean cancelSchedule(String alertId) {
        SQLiteDatabase writableDatabase = this.openHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        // The -1 stays when delete throws, so a failed delete returns false, as does deleting an
        // unknown id (0 rows).
        int deletedRows = -1;
        try {
            deletedRows = writableDatabase.delete(SCHEDULE_TABLE_NAME, "alert_id = ?", new String[]{alertId});
            writableDatabase.setTransactionSuccessful();
        } catch (SQLiteException ignore) {
        } finally {
            writableDatabase.endTransaction();
            // The database is closed after every call, and the next call reopens it through the
            // helper.
            writableDatabase.close();
        }
        return deletedRows > 0;
    }

    /**
     * Returns every stored alert id in the order the query yields them. It returns null, not an
     * empty array, when the table is empty or the query fails.
     */
    public final String[] getAllAlertIds() {
        SQLiteDatabase readableDatabase = this.openHelper.getReadableDatabase();
        String[] alertIds = null;

        try {
            Cursor cursor = readableDatabase.query(
                    SCHEDULE_TABLE_NAME,
                    new String[]{"alert_id"},
                    null, null, null, null, null);
            if (cursor != null) {
                List<String> alertIdList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    alertIdList.add(
                            cursor.getString(cursor.getColumnIndex(ALERT_ID))
                    );
                }
                cursor.close();
                // An empty list leaves alertIds null; for example, with no scheduled rows the
                // method returns null.
                if (!alertIdList.isEmpty()) {
                    alertIds = new String[alertIdList.size()];
                    for (int i = 0; i < alertIds.length; i++) {
                        alertIds[i] = alertIdList.get(i);
                    }
                }
            }
        } catch (SQLiteException ignore) {
        } finally {
            readableDatabase.close();
        }
        return alertIds;
    }

    /**
     * Reads the row for one alert id into a ScheduleInfo, or returns null when no row matches or
     * SQLite fails. Since alert_id is UNIQUE, at most one row matches, so a single moveToNext
     * suffices.
     */
    public final LocalNotificationScheduler.ScheduleInfo getSchedule(String alertId) {
        SQLiteDatabase readableDatabase = this.openHelper.getReadableDatabase();
        LocalNotificationScheduler.ScheduleInfo schedule = null;

        try {
            Cursor cursor = readableDatabase.query(SCHEDULE_TABLE_NAME, new String[]{
                            "_id", ALERT_ID, ALERT_TITLE, ALERT_SUBTITLE,
                            ALERT_BODY, ALERT_ACTION, URI, FIRE_DATE,
                            BADGE, INTERVAL, CHANNEL_ID, CREATED, "updated"
                    },
                    "alert_id = ?", new String[]{alertId}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String title = cursor.getString(cursor.getColumnIndex(ALERT_TITLE));
                    String subtitle = cursor.getString(cursor.getColumnIndex(ALERT_SUBTITLE));
                    String body = cursor.getString(cursor.getColumnIndex(ALERT_BODY));
                    String action = cursor.getString(cursor.getColumnIndex(ALERT_ACTION));
                    String uri = cursor.getString(cursor.getColumnIndex(URI));
                    long fireDate = cursor.getLong(cursor.getColumnIndex(FIRE_DATE));
                    int badge = cursor.getInt(cursor.getColumnIndex(BADGE));
                    String interval = cursor.getString(cursor.getColumnIndex(INTERVAL));
                    String channelId = cursor.getString(cursor.getColumnIndex(CHANNEL_ID));
                    long created = cursor.getLong(cursor.getColumnIndex(CREATED));
                    long updated = cursor.getLong(cursor.getColumnIndex("updated"));

                    // The uri column may be null, and a null column stays a null Uri instead of
                    // going through Uri.parse.
                    final Uri uriData = uri != null ? Uri.parse(uri) : null;
                    // fromLabel throws IllegalArgumentException for an unknown label, and a null
                    // interval column fails in its String switch. Neither is a SQLiteException, so
                    // the throw reaches the caller.
                    LocalNotificationScheduler.RepeatInterval repeatIntervalFromLabel =
                            LocalNotificationScheduler.RepeatInterval.fromLabel(interval);

                    schedule = new LocalNotificationScheduler.ScheduleInfo(
                            title, subtitle, body, uriData, fireDate, repeatIntervalFromLabel, channelId);
                }
                cursor.close();
            }
        } catch (SQLiteException ignore) {
        } finally {
            readableDatabase.close();
        }
        return schedule;
    }

    /**
     * Creates the schema on first use and only validates version numbers on upgrade; no migration
     * steps exist.
     */
    public final class OpenHelper extends SQLiteOpenHelper {
        private static final int CURRENT_DATABASE_VERSION = 1;

        /**
         * Throws unless the target equals CURRENT_DATABASE_VERSION and the current version is not
         * higher. Example: validateVersion(1, 2) fails with "got 2, expected 1", while
         * validateVersion(1, 1) passes.
         */
        public static void validateVersion(int currentVersion, int targetVersion) {
            if (targetVersion != CURRENT_DATABASE_VERSION) {
                throw new IllegalArgumentException(
                        String.format("Illegal upgrade request. got %d, expected %d", targetVersion, Integer.valueOf(CURRENT_DATABASE_VERSION)));
            }
            if (currentVersion > targetVersion) {
                throw new IllegalArgumentException(
                        String.format("Illegal upgrade request. cannot downgrade from %d to %d.", currentVersion, targetVersion));
            }
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onCreate(SQLiteDatabase db) {
            // alert_body, fire_date, channel_id, created and updated are NOT NULL, so any insert
            // must supply them. A second row with the same alert_id is rejected by the UNIQUE
            // constraint.
            db.execSQL("CREATE TABLE IF NOT EXISTS Schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id TEXT NOT NULL UNIQUE, alert_title TEXT, alert_subtitle TEXT, alert_body TEXT NOT NULL, alert_action TEXT, uri TEXT, fire_date INTEGER NOT NULL, badge INTEGER, interval TEXT, channel_id TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL);");
            // Called with 0 and 1, this check always passes, and it ties onCreate to the same
            // version constant as onUpgrade.
            validateVersion(0, CURRENT_DATABASE_VERSION);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            validateVersion(oldVersion, newVersion);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
    }
}

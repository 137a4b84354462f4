/*
 * Serves API calls that read or write one string in a named private SharedPreferences file, chosen
 * by mode: 0 reads, any other value writes. Both paths pull their string fields from the JSON
 * arguments and answer a missing or unreadable field with error code 1 without touching storage.
 * Otherwise they report back to callbackId through the shared Preferences object.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceHandler implements ApiExecutor.ObjectArgsMethod {
    public final int mode;
    public final Preferences preferences;

    public PreferenceHandler(Preferences preferences, int mode) {
        super();
        this.mode = mode;
        this.preferences = preferences;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        switch (this.mode) {
            case 0: {
                String key;
                String database;
                try {
                    key = JSONUtilities.readOptionalString("key", args).get();
                    database = JSONUtilities.readOptionalString("database", args).get();
                }
                catch (NoSuchElementException | JSONException e) {
                    this.preferences.sendErrorCode(callbackId, 1);
                    break;
                }
                // A key absent from the file yields null as the event payload; the database name
                // picks the file, so the same key in two databases holds separate values.
                this.preferences.dispatchEvent(callbackId, this.preferences.context.getSharedPreferences(database, Context.MODE_PRIVATE).getString(key, null));
                break;
            }
            default: {
                String key;
                String value;
                String database;
                try {
                    key = JSONUtilities.readOptionalString("key", args).get();
                    value = JSONUtilities.readOptionalString("value", args).get();
                    database = JSONUtilities.readOptionalString("database", args).get();
                }
                catch (NoSuchElementException | JSONException e) {
                    this.preferences.sendErrorCode(callbackId, 1);
                    break;
                }
                final SharedPreferences.Editor editor = this.preferences.context.getSharedPreferences(database, Context.MODE_PRIVATE).edit();
                editor.putString(key, value);
                // apply() updates the in-memory map at once and writes to disk in the background,
                // so the success event can go out before the disk write ends, while later reads in
                // this process already see the value.
                editor.apply();
                this.preferences.dispatchEvent(callbackId);
                break;
            }
        }
    }
}

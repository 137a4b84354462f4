/*
 * Runs the localstorage calls against the shared LevelDB store. The no-argument invoke serves
 * length, clear and migrate; the object-argument invoke serves key lookup by index, get, set and
 * remove. Every call reads LocalStorage.database when it runs, so it needs ApiLifecycleHook to
 * have opened the store first. Each call answers synchronously on the calling thread.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one localstorage call chosen by id over LocalStorage.database: 0 getLength, 1 getKey, 2
 * getItem, 3 setItem, 4 removeItem, 5 clear, 6 migrate. Missing or mistyped arguments give error 1.
 */
public final class LocalStorageMethodHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    public final LocalStorage localStorage;
    public final int id;

    public LocalStorageMethodHandler(LocalStorage localStorage, int id) {
        this.localStorage = localStorage;
        this.id = id;
    }

    @Override
    public void invoke(String callbackId) {
        // The field is read on each call, not kept in this handler, so calls always use the store
        // opened at application creation.
        LevelDB database = LocalStorage.database;
        switch (id) {
            case 0:
                // The length is the size of the full key list, so it costs a scan of all keys.
                localStorage.dispatchEvent(callbackId, database.getKeyStrings().size());
                break;
            case 5:
                // Deletes keys one at a time; on an empty store the loop does nothing and success
                // is still sent.
                for (Object key : database.getKeyStrings()) {
                    database.deleteString((String) key);
                }
                localStorage.dispatchEvent(callbackId);
                break;
            default:
                // migrate: the code names no source to migrate from; answered as unsupported (4).
                localStorage.sendErrorCode(callbackId, 4);
                break;
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        LevelDB database = LocalStorage.database;
        try {
            switch (id) {
                case 1: {
                    // Like Storage.key(n): an index outside the keys gives null.
                    int index = JSONUtilities.readOptionalInt("index", args).get();
                    ArrayList keys = database.getKeyStrings();
                    localStorage.dispatchEvent(callbackId, 0 <= index && index < keys.size() ? keys.get(index) : null);
                    break;
                }
                case 2:
                    // The stored string is sent as getString returns it, with no conversion.
                    localStorage.dispatchEvent(callbackId, database.getString(JSONUtilities.readOptionalString("key", args).get()));
                    break;
                case 3: {
                    String key = JSONUtilities.readOptionalString("key", args).get();
                    // The key is read before the value, so a call missing both reports the key
                    // first; either missing gives error 1 and nothing is written.
                    database.putString(key, JSONUtilities.readOptionalString("value", args).get());
                    localStorage.dispatchEvent(callbackId);
                    break;
                }
                // Selector 4 (removeItem) and any other selector reaching this method delete the
                // key, answering success whether or not it existed.
                default:
                    database.deleteString(JSONUtilities.readOptionalString("key", args).get());
                    localStorage.dispatchEvent(callbackId);
                    break;
            }
        } catch (JSONException | NoSuchElementException e) {
            localStorage.sendErrorCode(callbackId, 1);
        }
    }
}

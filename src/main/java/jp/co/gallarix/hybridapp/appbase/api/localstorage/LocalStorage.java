/*
 * Exposes key-value storage to the script side by registering seven method names. Each name is
 * bound to a LocalStorageMethodHandler that receives this executor and a distinct id from 0 to 6;
 * three take no argument and four take an object.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;


import android.content.Context;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalStorage extends ApiExecutor {

    /**
     * Static, so every instance shares one LevelDB handle.
     */
    public static LevelDB database;

    public LocalStorage(Context context) {
        super(context);

        registerNoArgMethod("getLength", new LocalStorageMethodHandler(this, 0));
        registerObjectArgsMethod("getKey", new LocalStorageMethodHandler(this, 1));
        registerObjectArgsMethod("getItem", new LocalStorageMethodHandler(this, 2));
        registerObjectArgsMethod("setItem", new LocalStorageMethodHandler(this, 3));
        registerObjectArgsMethod("removeItem", new LocalStorageMethodHandler(this, 4));
        registerNoArgMethod("clear", new LocalStorageMethodHandler(this, 5));
        registerNoArgMethod("migrate", new LocalStorageMethodHandler(this, 6));
    }
}

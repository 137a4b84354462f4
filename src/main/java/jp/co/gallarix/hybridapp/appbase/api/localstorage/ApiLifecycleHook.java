/*
 * Opens and closes the LevelDB store held in the static LocalStorage.database, tied to the
 * application's creation and termination.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import java.io.File;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * The localstorage API's application hooks, as BaseApplication registers them: kind 1 opens
 * LocalStorage.database (files/localstorage, created if missing) when the application is created,
 * kind 2 closes it when the application terminates.
 */
public final class ApiLifecycleHook implements ApiClassSpec.OnApplicationCreate, ApiClassSpec.OnApplicationTerminate {
    public ApiLifecycleHook(int kind) {
    }

    @Override
    public void onCreate(BaseApplication application) {
        // Must run before any localstorage call, because the handlers read this static field
        // directly and never open the store themselves.
        LocalStorage.database = LevelDB.open(new File(application.getFilesDir(), "localstorage").getPath(), new LevelDB.Options(true));
    }

    @Override
    public void onTerminate() {
        // Expects onCreate to have run first; without it the field is null here.
        LocalStorage.database.close();
    }
}

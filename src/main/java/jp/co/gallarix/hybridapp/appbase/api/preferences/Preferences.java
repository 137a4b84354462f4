/*
 * Registers getValue and setValue, both object-argument methods, as PreferenceHandler instances
 * with ids 0 and 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;


import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Preferences extends ApiExecutor {

    public Preferences(Context context) {
        super(context);

        registerObjectArgsMethod("getValue", new PreferenceHandler(this, 0));
        registerObjectArgsMethod("setValue", new PreferenceHandler(this, 1));
    }
}

package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Registered as "platform"; no code names a method of it, so it registers none.
 */
public final class Platform extends ApiExecutor {
    public Platform(final Context context) {
        super(context);
    }
}

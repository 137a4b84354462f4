/*
 * Builds an API executor on the given context and registers no method names of its own.
 */
package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Registered as "event"; no code names a method of it, so it registers none.
 */
public final class Event extends ApiExecutor {
    public Event(final Context context) {
        super(context);
    }
}

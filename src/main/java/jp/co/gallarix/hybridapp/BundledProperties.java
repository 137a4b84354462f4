/*
 * Holds one instance, created when the class loads and reached through getInstance, on which the
 * application calls initialize once with a Context.
 */
package jp.co.gallarix.hybridapp;

import android.content.Context;

/**
 * Properties bundled with the application, initialized once when the application is created.
 * Nothing in this app reads them, so initializing keeps nothing.
 */
public final class BundledProperties {
    private static final BundledProperties instance = new BundledProperties();

    public static BundledProperties getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }
}

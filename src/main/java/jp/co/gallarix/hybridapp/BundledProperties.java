package jp.co.gallarix.hybridapp;

import android.content.Context;

/**
 * Properties bundled with the application, initialized once when the application is created.
 * Nothing in this app reads them yet beyond the application context kept here.
 */
public final class BundledProperties {
    private static final BundledProperties instance = new BundledProperties();

    public Context context;

    public static BundledProperties getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }
}

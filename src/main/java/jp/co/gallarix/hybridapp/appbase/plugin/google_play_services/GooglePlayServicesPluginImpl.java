/*
 * Adapts ProviderInstaller's asynchronous install to SecurityProviderUpdateListener, so callers
 * handle two plain outcomes without Play services types.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Updates the security provider through Play services' ProviderInstaller.
 */
public final class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin {
    @Override
    public void updateSecurityProvider(final Activity activity, final SecurityProviderUpdateListener listener) {
        // The activity is passed as the context ProviderInstaller needs; the work is asynchronous
        // and this call returns at once.
        ProviderInstaller.installIfNeededAsync(activity, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                listener.onSecurityProviderUpdated();
            }

            @Override
            public void onProviderInstallFailed(final int errorCode, final Intent recoveryIntent) {
                // The error code and recovery intent are dropped; the listener learns only that it
                // failed.
                listener.onSecurityProviderUpdateFailed();
            }
        });
    }
}

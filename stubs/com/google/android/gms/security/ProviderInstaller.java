package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' ProviderInstaller (play-services-basement's own class is left out of
 * the build): the real one has the Google Play services app, a program on the phone, install its
 * security provider. The stand-in phone's Play services leaves the platform's provider as it is
 * and reports it installed, on the main thread as the real one does; with the system property
 * gms.available=false it answers as a phone without Play services does (SERVICE_MISSING).
 */
public class ProviderInstaller {
    public static void installIfNeededAsync(final Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Boolean.parseBoolean(System.getProperty("gms.available", "true"))) {
                listener.onProviderInstalled();
            } else {
                listener.onProviderInstallFailed(ConnectionResult.SERVICE_MISSING, null);
            }
        });
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}

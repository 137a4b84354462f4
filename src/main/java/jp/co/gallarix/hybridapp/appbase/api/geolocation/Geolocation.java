/*
 * Serves position requests to the bridge through the platform LocationManager. The constructor
 * takes the system service and registers five methods, each a GeolocationMethod with its own
 * operation number, with the two position methods guarded by the chosen location permission. A
 * one-off fix is delivered through SingleUpdateListener, or on SDK 31 and later through a request
 * tied to cancellationSignal. Each running watch is a LocationUpdatesListener kept in
 * watchListeners under its watch id. Both listener kinds build the same map with toPositionMap,
 * and onStart and onStop stop every watch and empty the map.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Geolocation extends ApiExecutor
{
    /**
     * Maps each active watch id to its LocationUpdatesListener; GeolocationMethod adds an entry
     * after registering updates, and LocationUpdatesListener.stop() removes it.
     */
    public final SparseArray watchListeners = new SparseArray();
    /**
     * Stays null when the context returns no LocationManager for the location service.
     */
    public LocationManager locationManager;
    /**
     * Signal for the getCurrentLocation request in flight on SDK 31 and later; a new request
     * cancels the previous one, and onStart cancels it as well.
     */
    public CancellationSignal cancellationSignal;

    public Geolocation(@NonNull final Context context)
    {
        super(context);
        final Object service = context.getSystemService(Context.LOCATION_SERVICE);
        if (service instanceof LocationManager) {
            this.locationManager = (LocationManager)service;
        }
        final String[] permission = new String[] {this.getLocationPermission()};
        this.registerNoArgMethod("getAuthorizationStatus", new GeolocationMethod(this, 3));
        this.registerNoArgMethod("requestAuthorization", new GeolocationMethod(this, 4));
        // Only the two position methods go through registerPermissionMethod; the authorization
        // methods and clearWatch run without that guard.
        this.registerPermissionMethod("getCurrentPosition", new GeolocationMethod(this, 0), permission);
        this.registerPermissionMethod("watchPosition", new GeolocationMethod(this, 1), permission);
        this.registerObjectArgsMethod("clearWatch", new GeolocationMethod(this, 2));
    }

    @NonNull
    public static HashMap toPositionMap(@NonNull final Location location)
    {
        final HashMap coords = new HashMap();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        // altitudeAccuracy is null below Android O and when the fix carries no vertical accuracy;
        // bearing and speed are read without has-checks, so a fix lacking them reports 0.
        coords.put("altitudeAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null);
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());
        final HashMap position = new HashMap();
        position.put("coords", coords);
        final Date date = new Date(location.getTime());
        // The fix time, in milliseconds since the epoch, is formatted with the shared ISO date
        // format.
        position.put("timestamp", JSONUtilities.ISO_DATE_FORMAT.format(date));
        return position;
    }

    public final int checkLocationPermission()
    {
        // The cast requires context to be an Activity; any other context throws ClassCastException
        // here.
        final Activity activity = (Activity)this.context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.hasRequestedPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        final String permission = this.getLocationPermission();
        // Result codes by branch: 5 when neither location permission is declared, 0 when the
        // chosen one is granted, 1 when the system asks for a rationale, and 4 otherwise.
        if (null == permission) {
            return 5;
        }
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission)) {
            return 0;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return 1;
        }
        return 4;
    }

    @Nullable
    public final String getLocationPermission()
    {
        // Fine location wins when both permissions are declared, coarse is the fallback, and null
        // means neither is declared.
        final boolean coarseLocationRequested = this.hasRequestedPermission("android.permission.ACCESS_COARSE_LOCATION");
        if (this.hasRequestedPermission("android.permission.ACCESS_FINE_LOCATION")) {
            return "android.permission.ACCESS_FINE_LOCATION";
        }
        if (coarseLocationRequested) {
            return "android.permission.ACCESS_COARSE_LOCATION";
        }
        return null;
    }

    @Override
    public final void onStart()
    {
        // Cancels any pending getCurrentLocation request from SDK 31 and later; single updates
        // before SDK 31 are not tracked here, and onStop leaves this signal alone.
        if (null != this.cancellationSignal) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
        // stop()で要素が削除されるため末尾から処理する
        for (int i = this.watchListeners.size() - 1; 0 <= i; --i) {
            final int watchId = this.watchListeners.keyAt(i);
            final LocationUpdatesListener listener = (LocationUpdatesListener)this.watchListeners.get(watchId);
            if (null != listener) {
                listener.stop();
            }
        }
        this.watchListeners.clear();
    }

    @Override
    public final void onStop()
    {
        // stop()で要素が削除されるため末尾から処理する
        for (int i = this.watchListeners.size() - 1; 0 <= i; --i) {
            final int watchId = this.watchListeners.keyAt(i);
            final LocationUpdatesListener listener = (LocationUpdatesListener)this.watchListeners.get(watchId);
            if (null != listener) {
                listener.stop();
            }
        }
        this.watchListeners.clear();
    }

    /**
     * Handles one getCurrentPosition fix before SDK 31: whichever comes first, the first location
     * or the timeout, answers requestId, and the listener is then unregistered.
     */
    public class SingleUpdateListener
            implements LocationListener
    {
        public final String requestId;
        public final Handler timeoutHandler;

        public SingleUpdateListener(@NonNull final String requestId, @NonNull final Looper looper, final long maximumWait)
        {
            this.requestId = requestId;
            this.timeoutHandler = new Handler(looper);
            // Without a timeout (Long.MAX_VALUE, the default) none is posted: adding it to the
            // uptime would overflow and fire at once.
            if (Long.MAX_VALUE == maximumWait) {
                return;
            }
            // After maximumWait ms without a fix, error 1002 is sent and the listener is
            // unregistered.
            this.timeoutHandler.postDelayed(() -> {
                Geolocation.this.sendErrorCode(requestId, 1002);
                Geolocation.this.locationManager.removeUpdates(SingleUpdateListener.this);
            }, maximumWait);
        }

        @Override
        public final void onLocationChanged(@NonNull final Location location)
        {
            // The pending timeout is removed first so it cannot also send an error after the
            // position has been delivered.
            this.timeoutHandler.removeCallbacksAndMessages(null);
            Geolocation.this.dispatchEvent(this.requestId, Geolocation.toPositionMap(location));
            Geolocation.this.locationManager.removeUpdates(SingleUpdateListener.this);
        }

        @Override
        public final void onStatusChanged(final String provider, final int status, final Bundle extras)
        {}

        @Override
        public final void onProviderEnabled(final String provider)
        {}

        @Override
        public final void onProviderDisabled(final String provider)
        {}
    }

    /**
     * Listener for one watch: every fix is sent as an onWatchPosition event, and the optional
     * timeout stops the watch if no fix arrives within maximumWait.
     */
    public class LocationUpdatesListener
            implements LocationListener
    {
        public final TimeoutHandler timeoutHandler;
        public final int watchId;
        /**
         * Set from the watchPosition request; TimeoutHandler reports error 1002 against it only
         * while it is still set.
         */
        public String requestId;

        public LocationUpdatesListener(@NonNull final String requestId, final int watchId, @NonNull final Looper looper, final long maximumWait)
        {
            this.requestId = requestId;
            this.watchId = watchId;
            this.timeoutHandler = new TimeoutHandler(looper);
            // Without a timeout (Long.MAX_VALUE, the default) none is sent: adding it to the
            // uptime would overflow and stop the watch at once.
            if (Long.MAX_VALUE == maximumWait) {
                return;
            }
            // Example: with maximumWait 10000, message 100 is delivered after 10 s; the first fix
            // removes it, so the timeout only stops a watch that never produced a fix.
            this.timeoutHandler.sendEmptyMessageDelayed(100, maximumWait);
        }

        /**
         * Cancels the timeout, unregisters from the LocationManager, removes the map entry and
         * emits onWatchStop with the watch id. It is called from clearWatch, from the lifecycle
         * hooks and from the timeout.
         */
        public final void stop()
        {
            this.timeoutHandler.removeMessages(100);
            Geolocation.this.locationManager.removeUpdates(LocationUpdatesListener.this);
            Geolocation.this.watchListeners.remove(this.watchId);
            final HashMap result = new HashMap();
            result.put("watchId", this.watchId);
            Geolocation.this.notifyEvent("onWatchStop", result);
        }

        @Override
        public final void onLocationChanged(@NonNull final Location location)
        {
            // The first fix cancels the timeout and clears requestId, so from then on the watch
            // runs until it is stopped explicitly.
            this.timeoutHandler.removeMessages(100);
            this.requestId = null;
            final HashMap result = new HashMap();
            result.put("watchId", this.watchId);
            result.put("position", Geolocation.toPositionMap(location));
            Geolocation.this.notifyEvent("onWatchPosition", result);
        }

        @Override
        public final void onStatusChanged(final String provider, final int status, final Bundle extras)
        {}

        @Override
        public final void onProviderEnabled(final String provider)
        {}

        @Override
        public final void onProviderDisabled(final String provider)
        {}

        public class TimeoutHandler
                extends Handler
        {
            public TimeoutHandler(@NonNull final Looper looper)
            {
                super(looper);
            }

            @Override
            public final void handleMessage(@NonNull final Message msg)
            {
                // Only message 100, queued by the constructor, is handled; any other what value is
                // ignored.
                switch (msg.what) {
                    case 100:
                        if (null != LocationUpdatesListener.this.requestId) {
                            Geolocation.this.sendErrorCode(LocationUpdatesListener.this.requestId, 1002);
                            LocationUpdatesListener.this.requestId = null;
                        }
                        LocationUpdatesListener.this.stop();
                        break;
                }
            }
        }
    }
}

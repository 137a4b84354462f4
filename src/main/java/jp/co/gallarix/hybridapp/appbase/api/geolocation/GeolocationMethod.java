/*
 * Carries out the geolocation methods, chosen by the operation number that Geolocation's
 * constructor assigns: 0 getCurrentPosition, 1 watchPosition, 2 clearWatch, 3
 * getAuthorizationStatus and 4 requestAuthorization. The no-argument invoke serves 3 and 4, and
 * the object-argument invoke serves 0, 1 and 2. Each path dispatches a result, sends an error
 * code, hands the request to the bridge's permission flow, or starts a location request whose
 * listener answers later. Both position paths validate arguments and recheck permission and
 * location settings. They then use LocationRequestCompat with a named provider from SDK 31, and
 * Criteria before it.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import jp.co.gallarix.hybridapp.appbase.api.MultiTaskHandler;

import jp.co.gallarix.hybridapp.appbase.api.PermissionCallback;

import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.SparseArray;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeolocationMethod
        implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod
{
    /**
     * Selects the branch in both invoke methods; a number without its own case falls to that
     * method's default branch.
     */
    public final int operation;
    public final Geolocation geolocation;

    public GeolocationMethod(final Geolocation geolocation, final int operation)
    {
        this.operation = operation;
        this.geolocation = geolocation;
    }

    @Override
    public void invoke(final String asyncId)
    {
        switch (this.operation) {
            case 3:
                // getAuthorizationStatus returns the raw code from checkLocationPermission as its
                // result.
                this.geolocation.dispatchEvent(asyncId, this.geolocation.checkLocationPermission());
                break;
            default:
                final int status = this.geolocation.checkLocationPermission();
                // Only status 4 with a declared permission starts a system request; otherwise
                // status 0 succeeds at once, and 1 or 5 ends in error 1000.
                if (4 == status) {
                    final String permission = this.geolocation.getLocationPermission();
                    if (null != permission) {
                        final String[] permissions = {
                                permission
                        };
                        // From here the answer to asyncId is left to PermissionCallback, which is
                        // passed to the bridge inside a MultiTaskHandler.
                        final PermissionCallback permissionCallback = new PermissionCallback(this.geolocation, permission, asyncId, 8);
                        // With no bridge attached, the method returns without answering asyncId.
                        if (null == this.geolocation.bridgeRef) {
                            return;
                        }
                        final ApiBridge bridge = this.geolocation.bridgeRef.get();
                        if (null == bridge) {
                            return;
                        }
                        bridge.requestPermissions(permissions, new MultiTaskHandler(21, permissionCallback));
                        return;
                    }
                }
                if (0 == status) {
                    // requestAuthorization succeeds with no payload when the permission is already
                    // granted.
                    this.geolocation.dispatchEvent(asyncId);
                } else {
                    this.geolocation.sendErrorCode(asyncId, 1000);
                }
                break;
        }
    }

    @Override
    public void invoke(final String asyncId, final JSONObject args)
    {
        switch (this.operation) {
            case 0:
                // getCurrentPosition
                final LocationManager locationManager = this.geolocation.locationManager;
                long maximumAge;
                long timeout;
                boolean enableHighAccuracy;
                try {
                    // Defaults are enableHighAccuracy false and Long.MAX_VALUE for timeout and
                    // maximumAge, meaning none; any read that throws is answered with error 1.
                    enableHighAccuracy = JSONUtilities.readBooleanOrDefault(args, "enableHighAccuracy", false).get();
                    timeout = (Long)JSONUtilities.readLongOrDefault(args, "timeout", Long.MAX_VALUE).get();
                    maximumAge = (Long)JSONUtilities.readLongOrDefault(args, "maximumAge", Long.MAX_VALUE).get();
                } catch (JSONException | NoSuchElementException e) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                    return;
                }
                // Only negative values are rejected here. For example, a timeout of 0 passes this
                // check but would fail in watchPosition.
                if (0L > timeout || 0L > maximumAge) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                } else {
                    // Permission and location settings are checked again inside the method: error
                    // 1000 without a granted permission, and 1001 when location is turned off.
                    if (0 != this.geolocation.checkLocationPermission()) {
                        this.geolocation.sendErrorCode(asyncId, 1000);
                    } else if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                        this.geolocation.sendErrorCode(asyncId, 1001);
                    } else {
                        // High accuracy needs both the caller's flag and a declared fine
                        // permission; if only coarse is declared, the request falls back to
                        // balanced or coarse accuracy.
                        final boolean fineLocationRequested = this.geolocation.hasRequestedPermission("android.permission.ACCESS_FINE_LOCATION");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String provider;
                            // Providers are tried in the order fused, gps, network, and error 1001
                            // is sent if none is enabled.
                            if (locationManager.isProviderEnabled("fused")) {
                                provider = "fused";
                            } else if (locationManager.isProviderEnabled("gps")) {
                                provider = "gps";
                            } else {
                                if (!locationManager.isProviderEnabled("network")) {
                                    this.geolocation.sendErrorCode(asyncId, 1001);
                                    return;
                                }
                                provider = "network";
                            }
                            // Only one single fix is tracked, so a new request cancels the
                            // previous one's signal before replacing it.
                            if (null != this.geolocation.cancellationSignal) {
                                this.geolocation.cancellationSignal.cancel();
                            }
                            this.geolocation.cancellationSignal = new CancellationSignal();
                            try {
                                final int accuracy = enableHighAccuracy && fineLocationRequested ? LocationRequestCompat.QUALITY_HIGH_ACCURACY : LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY;
                                // The callback runs on the main executor; a null location is
                                // reported as 1001. Without a timeout (Long.MAX_VALUE) the interval
                                // is 0, as Long.MAX_VALUE would make it a passive request, refused.
                                locationManager.getCurrentLocation(provider, new LocationRequestCompat.Builder(Long.MAX_VALUE == timeout ? 0L : timeout).setQuality(accuracy).build().toLocationRequest(), this.geolocation.cancellationSignal, this.geolocation.context.getMainExecutor(), (location) -> {
                                    if (null != location) {
                                        this.geolocation.dispatchEvent(asyncId, Geolocation.toPositionMap(location));
                                    } else {
                                        this.geolocation.sendErrorCode(asyncId, 1001);
                                    }
                                });
                            } catch (SecurityException e) {
                                // パーミッションなし
                                this.geolocation.sendErrorCode(asyncId, 1000);
                            }
                        } else {
                            // Before SDK 31 the same accuracy choice maps to a Criteria: fine
                            // accuracy with high power, or coarse with medium power. Speed,
                            // bearing and altitude are requested, and cost is allowed.
                            final Criteria criteria = new Criteria();
                            if (enableHighAccuracy && fineLocationRequested) {
                                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                            } else {
                                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                            }
                            criteria.setSpeedRequired(true);
                            criteria.setBearingRequired(true);
                            criteria.setAltitudeRequired(true);
                            criteria.setCostAllowed(true);
                            try {
                                final Looper looper = Looper.getMainLooper();
                                // The listener answers asyncId and enforces the timeout itself;
                                // both it and the location callbacks run on the main looper.
                                locationManager.requestSingleUpdate(criteria, this.geolocation.new SingleUpdateListener(asyncId, looper, timeout), looper);
                            } catch (SecurityException e) {
                                // パーミッションなし
                                this.geolocation.sendErrorCode(asyncId, 1000);
                            }
                        }
                    }
                }
                break;
            case 1:
                // watchPosition
                final SparseArray watchListeners = this.geolocation.watchListeners;
                final LocationManager locationManager2 = this.geolocation.locationManager;
                int watchId;
                long interval;
                long timeout2;
                long maximumAge2;
                double distance;
                boolean enableHighAccuracy2;
                try {
                    // watchId is required and comes from the caller: if it is absent, get() throws
                    // and the request fails with error 1.
                    watchId = JSONUtilities.readOptionalInt("watchId", args).get();
                    enableHighAccuracy2 = JSONUtilities.readBooleanOrDefault(args, "enableHighAccuracy", false).get();
                    timeout2 = (long)JSONUtilities.readLongOrDefault(args, "timeout", Long.MAX_VALUE).get();
                    maximumAge2 = (long)JSONUtilities.readLongOrDefault(args, "maximumAge", Long.MAX_VALUE).get();
                    // Defaults are interval 30000 ms, distance 0.0 m, and Long.MAX_VALUE for
                    // timeout and maximumAge. Example: {"watchId": 2} alone passes validation and
                    // starts a watch reporting about every 30 s with no timeout.
                    interval = (long)JSONUtilities.readLongOrDefault(args, "interval", 30000L).get();
                    distance = JSONUtilities.readDoubleOrDefault(args, "distance", 0.0).get();
                } catch (JSONException | NoSuchElementException e) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                    return;
                }
                // This check is stricter than in getCurrentPosition: timeout and interval must be
                // positive, while maximumAge, distance and watchId must be non-negative. Any
                // violation gives error 1.
                if (0L >= timeout2 || 0L > maximumAge2 || 0L >= interval || 0.0 > distance || 0 > watchId) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                } else {
                    if (0 != this.geolocation.checkLocationPermission()) {
                        this.geolocation.sendErrorCode(asyncId, 1000);
                    } else if (!LocationManagerCompat.isLocationEnabled(locationManager2)) {
                        this.geolocation.sendErrorCode(asyncId, 1001);
                    } else {
                        final boolean fineLocationRequested = this.geolocation.hasRequestedPermission("android.permission.ACCESS_FINE_LOCATION");
                        final Looper looper = Looper.getMainLooper();
                        // The listener is created before either SDK branch, so both register the
                        // same object; its callbacks and timeout run on the main looper.
                        final Geolocation.LocationUpdatesListener listener = this.geolocation.new LocationUpdatesListener(asyncId, watchId, looper, timeout2);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String provider;
                            if (locationManager2.isProviderEnabled("fused")) {
                                provider = "fused";
                            } else if (locationManager2.isProviderEnabled("gps")) {
                                provider = "gps";
                            } else {
                                if (!locationManager2.isProviderEnabled("network")) {
                                    this.geolocation.sendErrorCode(asyncId, 1001);
                                    return;
                                }
                                provider = "network";
                            }
                            // interval, distance and accuracy as in the Criteria request below
                            final int accuracy = enableHighAccuracy2 && fineLocationRequested ? LocationRequestCompat.QUALITY_HIGH_ACCURACY : LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY;
                            // distance is narrowed to float for the request. The answer to asyncId
                            // is the watch id, and later fixes arrive as onWatchPosition events
                            // instead.
                            locationManager2.requestLocationUpdates(provider, new LocationRequestCompat.Builder(interval).setMinUpdateDistanceMeters((float)distance).setQuality(accuracy).build().toLocationRequest(), this.geolocation.context.getMainExecutor(), listener);
                            // The listener is stored under its id so that clearWatch and the
                            // lifecycle hooks can find and stop it.
                            watchListeners.put(watchId, listener);
                            this.geolocation.dispatchEvent(asyncId, watchId);
                        } else {
                            final Criteria criteria = new Criteria();
                            if (enableHighAccuracy2 && fineLocationRequested) {
                                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                            } else {
                                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                            }
                            criteria.setSpeedRequired(true);
                            criteria.setBearingRequired(true);
                            criteria.setAltitudeRequired(true);
                            criteria.setCostAllowed(true);
                            try {
                                // On this path a SecurityException is answered with 1000, and the
                                // listener is stored and the id returned only if registration
                                // succeeds.
                                this.geolocation.locationManager.requestLocationUpdates(interval, (float)distance, criteria, listener, looper);
                                watchListeners.put(watchId, listener);
                                this.geolocation.dispatchEvent(asyncId, watchId);
                            } catch (SecurityException e) {
                                // パーミッションなし
                                this.geolocation.sendErrorCode(asyncId, 1000);
                            }
                        }
                    }
                }
                break;
            default:
                final int watchId2;
                try {
                    // clearWatch requires the id to be present, non-negative and the key of a
                    // running watch; each failure yields error 1.
                    watchId2 = JSONUtilities.readOptionalInt("watchId", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                    return;
                }
                if (0 > watchId2) {
                    // 不正な引数
                    this.geolocation.sendErrorCode(asyncId, 1);
                } else {
                    final Geolocation.LocationUpdatesListener locationUpdatesListener = (Geolocation.LocationUpdatesListener)this.geolocation.watchListeners.get(watchId2);
                    if (null == locationUpdatesListener) {
                        this.geolocation.sendErrorCode(asyncId, 1);
                    } else {
                        // The stop is reported through the onWatchStop event that stop() emits,
                        // carrying the watch id.
                        locationUpdatesListener.stop();
                    }
                }
                break;
        }
    }
}

/*
 * Answers a web page's geolocation request once the runtime permission dialog returns: access is
 * allowed only when the fine-location entry is present and true, and retain is false, so WebView
 * does not remember the decision.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.GeolocationPermissions;

import java.util.Map;

public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    @Override
    public final void onRequestPermissionsResult(Map grantResults) {
        Boolean granted = (Boolean) grantResults.get("android.permission.ACCESS_FINE_LOCATION");
        boolean allow = true;
        if (granted == null || !granted.booleanValue()) {
            allow = false;
        }
        this.callback.invoke(this.origin, allow, false);
    }

    public GeolocationPermissionHandler(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }
}

/*
 * Serves notification permission calls for a Notification object. In the no-argument form, mode 0
 * opens the app's notification settings screen, and any other mode reports an authorizationStatus
 * of 0, 1 or 2. The object-argument form ignores its arguments and checks whether notifications
 * are authorized. On API 33 and up, it asks the ApiBridge to request the plugin's permissions when
 * neither permission check passes. Replies go back through Notification's dispatchEvent,
 * reportError or sendErrorCode, keyed by the callback id.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import jp.co.gallarix.hybridapp.appbase.api.PermissionCallback;

import jp.co.gallarix.hybridapp.appbase.api.MultiTaskHandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import org.json.JSONObject;

public final class NotificationPermissionExecutor  implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final int mode;
    public final Notification notification;

    public NotificationPermissionExecutor(Notification notification, int mode) {
        this.mode = mode;
        this.notification = notification;
    }

    @Override
    public void invoke(String callbackId) {
        switch (mode) {
            case 0:
                Context context = notification.context;
                // The context is cast to Activity, so this mode throws ClassCastException for any
                // other context.
                Activity activity = (Activity) context;
                Context applicationContext = context.getApplicationContext();
                String packageName = applicationContext.getPackageName();
                // API 26 and up use the per-app notification settings action with the package
                // extra; older versions open the app details screen through a package: URI.
                Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
                // The app_package and app_uid extras are set on both intent forms.
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
                try {
                    activity.startActivity(intent);
                    // Success is reported right after the launch. If no activity handles the
                    // intent, an error with null detail is reported instead.
                    notification.dispatchEvent(callbackId);
                    return;
                } catch (ActivityNotFoundException e) {
                    notification.reportError(callbackId, null);
                    return;
                }
            default:
                int status;
                // On API 33 and up, status is 2 when checkPermissions holds, else 1 when
                // checkAnyPermission holds, else 0. Below API 33 only 2 or 1 is possible, taken
                // from the notifications-enabled flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    INotificationPlugin plugin = notification.plugin;
                    if (plugin == null) {
                        // Without a plugin there is no permission list, so error code 5 is sent
                        // and no status is dispatched.
                        notification.sendErrorCode(callbackId, 5);
                        return;
                    }
                    String[] declaredPlatformPermissions = plugin.getPermissions();
                    if (notification.checkPermissions(declaredPlatformPermissions)) {
                        status = 2;
                    } else {
                        status = notification.checkAnyPermission(declaredPlatformPermissions) ? 1 : 0;
                    }
                } else {
                    status = NotificationManagerCompat.from(notification.context).areNotificationsEnabled() ? 2 : 1;
                }
                HashMap result = new HashMap();
                result.put("authorizationStatus", status);
                notification.dispatchEvent(callbackId, result);
                return;
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        // Holds whether all permissions are granted, or below API 33 whether notifications are on.
        boolean authorized;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            INotificationPlugin plugin = notification.plugin;
            if (plugin == null) {
                notification.sendErrorCode(callbackId, 5);
                return;
            }
            String[] declaredPlatformPermissions = plugin.getPermissions();
            boolean allGranted = notification.checkPermissions(declaredPlatformPermissions);
            authorized = allGranted;
            if (!allGranted) {
                // A request is made only when checkAnyPermission also fails. If it passes,
                // authorized stays false and error 1000 is sent below.
                if (!notification.checkAnyPermission(declaredPlatformPermissions)) {
                    PermissionCallback permissionRequest = new PermissionCallback(notification, declaredPlatformPermissions, callbackId, 1);
                    Reference reference = notification.bridgeRef;
                    // If the bridge reference is absent or cleared, the call returns without any
                    // reply for callbackId.
                    if (reference == null) {
                        return;
                    }
                    ApiBridge apiBridge = (ApiBridge)reference.get();
                    if (apiBridge == null){
                        return;
                    }
                    // Hands the PermissionCallback built above to the bridge; this method sends no
                    // reply itself on this path.
                    apiBridge.requestPermissions(declaredPlatformPermissions, new MultiTaskHandler(21, permissionRequest));
                    return;
                }
            }
        }else {
            authorized = NotificationManagerCompat.from(notification.context).areNotificationsEnabled();
        }
        if (authorized){
            notification.dispatchEvent(callbackId);
        }else {
            // Error 1000 covers a partial grant on API 33 and up, or notifications being disabled
            // below it.
            notification.sendErrorCode(callbackId, 1000);
        }
    }
}

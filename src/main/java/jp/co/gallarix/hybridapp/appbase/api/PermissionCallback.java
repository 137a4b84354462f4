/*
 * Checks the user's answer map against the permissions a page asked for, then answers callbackId
 * once.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.Map;


/**
 * Answers a page's permission request once the user has chosen: the call succeeds when every
 * asked permission was granted, else it gets error 1000. Kind 1 (notification) asks for a
 * String[], kind 8 (geolocation) for one String.
 */
public final class PermissionCallback implements ApiExecutor.RequestPermissionResultCallback {
    public final ApiExecutor executor;
    public final Object permissions;
    public final String callbackId;
    public final int kind;

    public PermissionCallback(ApiExecutor executor, Object permissions, String callbackId, int kind) {
        this.executor = executor;
        this.permissions = permissions;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public void onResult(Map result) {
        // E.g. kind 8 with a single location permission checks only that key; every kind other
        // than 1 is read as one String.
        String[] asked = kind == 1 ? (String[]) permissions : new String[]{(String) permissions};
        for (String permission : asked) {
            // A permission that is missing from result, or not mapped to TRUE, fails the whole
            // call.
            if (!Boolean.TRUE.equals(result.get(permission))) {
                executor.sendErrorCode(callbackId, 1000);
                return;
            }
        }
        executor.dispatchEvent(callbackId);
    }
}

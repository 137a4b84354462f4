/*
 * Serves two WebView callbacks with one stored object whose type depends on use: for a permission
 * result it must be a PermissionRequest, and for an activity result a file-chooser ValueCallback.
 * Calling the other method throws ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import androidx.activity.result.ActivityResult;

public final class PermissionAndChooserCallback implements ContentsFragment.OnRequestPermissionsResultHandler, ContentsFragment.OnActivityResultHandler {
    public final Object value;

    @Override
    public void onRequestPermissionsResult(Map grantResults) {
        PermissionRequest permissionRequest = (PermissionRequest) this.value;
        ArrayList grantedResources = new ArrayList();
        // Each map value must be a non-null Boolean. Example: CAMERA true and RECORD_AUDIO false
        // grants only VIDEO_CAPTURE; other permissions in the map are ignored.
        for (Map.Entry entry : (Set<Map.Entry>) grantResults.entrySet()) {
            String permission = (String) entry.getKey();
            if (((Boolean) entry.getValue()).booleanValue()) {
                if (permission.equals("android.permission.CAMERA")) {
                    grantedResources.add("android.webkit.resource.VIDEO_CAPTURE");
                } else if (permission.equals("android.permission.RECORD_AUDIO")) {
                    grantedResources.add("android.webkit.resource.AUDIO_CAPTURE");
                }
            }
        }
        // With no mapped grant the whole web request is denied, not granted with an empty list.
        if (grantedResources.isEmpty()) {
            permissionRequest.deny();
            return;
        }
        String[] resources = new String[grantedResources.size()];
        grantedResources.toArray(resources);
        permissionRequest.grant(resources);
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        ValueCallback valueCallback = (ValueCallback) this.value;
        // The callback receives whatever parseResult derives from the result code and returned
        // intent, which may be null.
        valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
    }

    public PermissionAndChooserCallback(Object value) {
        this.value = value;
    }
}

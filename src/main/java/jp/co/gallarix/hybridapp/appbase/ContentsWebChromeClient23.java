/*
 * Both hooks go through the bridge and finish in PermissionAndChooserCallback, built either around
 * the PermissionRequest or around the file path callback.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Adds the page's capture permission requests and file chooser. Camera and microphone capture
 * ask for CAMERA / RECORD_AUDIO and grant what was granted (PermissionAndChooserCallback);
 * &lt;input type="file"&gt; opens the chooser activity and hands back the picked URI, or null.
 */
public class ContentsWebChromeClient23 extends ContentsWebChromeClient {
    public ContentsWebChromeClient23(Context context, ApiBridge bridge) {
        super(context, bridge);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        ArrayList<String> permissions = new ArrayList<>();
        // A request for both video and audio asks for CAMERA and RECORD_AUDIO together in one
        // call.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.CAMERA");
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
            }
        }
        // Other resources (protected media, MIDI) map to no permission and are never granted.
        bridge.requestPermissions(permissions.toArray(new String[0]), new PermissionAndChooserCallback(request));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The intent comes from the page's file input settings; returning true takes on answering
        // filePathCallback, which is why it is passed into the callback object.
        bridge.handleActivityResult(fileChooserParams.createIntent(), new PermissionAndChooserCallback(filePathCallback));
        return true;
    }
}

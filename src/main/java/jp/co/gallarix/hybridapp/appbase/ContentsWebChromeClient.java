/*
 * Connects the contents WebView's chrome events to the app. Titles go to the bridge's
 * titleLiveData, and JavaScript alert, confirm and prompt become non-cancelable AlertDialogs whose
 * buttons settle the pending result. Geolocation prompts go through the bridge's permission
 * request, and new windows get a WebView that is never shown. resultUrl is observed on the
 * bridge's lifecycle owner, so a URL set while that owner is inactive loads when it becomes active
 * again.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Page title, page dialogs, the geolocation prompt and new windows of the contents WebView. Each
 * dialog can only be left through its buttons, and every button settles the page's JsResult.
 */
public class ContentsWebChromeClient extends WebChromeClient {
    public final Context context;
    public final ApiBridge bridge;
    /** A URL handed back by the app that opened a new window (FileChooserResultHandler). */
    public final MutableLiveData<String> resultUrl = new MutableLiveData<>();

    public ContentsWebChromeClient(Context context, ApiBridge bridge) {
        this.context = context;
        this.bridge = bridge;
        // A null value is skipped, so clearing resultUrl does not reload the page.
        resultUrl.observe(bridge.lifecycleOwner, url -> {
            if (null != url) {
                bridge.webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        bridge.titleLiveData.setValue(title);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The numbers used across the dialogs are 0 for the alert's OK, 1 and 2 for confirm's OK
        // and Cancel, and 3 for the prompt's Cancel.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .show();
        // Returning true tells the WebView the app shows the dialog, so the result stays pending
        // until a button settles it.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The OK listener is given the EditText itself rather than its text, since the text is
        // known only when OK is pressed.
        EditText input = new EditText(context);
        input.setText(defaultValue);
        new AlertDialog.Builder(context).setMessage(message).setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(result, input))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .show();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Only fine location is requested; the handler gets the origin and callback to answer the
        // page.
        bridge.requestPermissions(new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                new GeolocationPermissionHandler(origin, callback));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window is a WebView that is never shown: NewWindowWebViewClient sends its URL
        // to another app.
        WebView window = new WebView(context);
        // The WebView is passed back through the transport, and sendToTarget hands it to the
        // opener; returning true reports that a window was created.
        window.setWebViewClient(new NewWindowWebViewClient(this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}

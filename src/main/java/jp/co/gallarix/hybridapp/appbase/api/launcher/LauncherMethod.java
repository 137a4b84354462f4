/*
 * Runs one launcher bridge call, chosen by the selector fixed at construction, with its arguments
 * in a JSON object; the result or an error code goes back under the callback id through the
 * Launcher. Selector 0 starts an intent built by the Launcher, either waiting for the started
 * activity's result or not. Selector 1 opens a URL in WebViewActivity, 2 reports whether any app
 * can view a URL, and 3 sends a VIEW intent with optional headers. Any other selector reports
 * whether the intent built from the arguments resolves to an installed activity. Code 1 answers
 * bad arguments and 1000 an intent that no activity takes.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;


import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.DeferredApiTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one selector, so every call to invoke on it runs the same branch.
 */
public final class LauncherMethod implements ApiExecutor.ObjectArgsMethod {
    public final Launcher launcher;
    public final int selector;

    public LauncherMethod(Launcher launcher, int selector) {
        this.selector = selector;
        this.launcher = launcher;
    }

    @Override
    public final void invoke(String callbackId, JSONObject argumentObject) {
        Launcher launcher = this.launcher;

        switch (selector) {
            case 0:
                boolean requestForResult;
                try {
                    // "requestForResult" falls back to false when absent; a value that cannot be
                    // read as a boolean ends the call with code 1 before any intent is built.
                    requestForResult = JSONUtilities.readBooleanOrDefault(
                            argumentObject, "requestForResult", Boolean.FALSE).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                // When the Launcher builds no intent from the arguments, the call ends with code
                // 1, the same as a bad argument.
                Intent startAppIntent = launcher.buildIntent(argumentObject);
                if (startAppIntent == null) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                // With a result requested, StartAppResultCallback holds the callback id and
                // answers once the started activity returns. Otherwise ActivityStartTask gets the
                // callback id and does the answering itself.
                if (requestForResult) {
                    final DeferredApiTask task = new DeferredApiTask(
                            launcher,
                            startAppIntent,
                            new StartAppResultCallback(this.launcher, callbackId),
                            1);
                    // No activity takes the intent: code 1000, as ActivityStartTask answers.
                    launcher.runOnUiThread(() -> {
                        try {
                            task.run();
                        } catch (ActivityNotFoundException e) {
                            launcher.sendErrorCode(callbackId, 1000);
                        }
                    });
                } else {
                    launcher.runOnUiThread(
                            new ActivityStartTask(launcher, startAppIntent, callbackId, 10));
                }
                return;
            case 1:
                Context context = launcher.context;
                String url;
                try {
                    url = JSONUtilities.readOptionalString(
                            "url", argumentObject).get();
                } catch (JSONException | NoSuchElementException | IllegalArgumentException e) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                ContentsWebViewOption.Builder builder = new ContentsWebViewOption.Builder();
                // The Launcher's context is cast to BaseActivity here, because its launch mode
                // decides whether a web view may be opened.
                BaseActivity activity = (BaseActivity) context;
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    BaseActivity.LaunchMode launchMode = activity.launchMode;
                    // When the current activity's launch mode is INTERNAL or LAUNCHER_API, no web
                    // view is opened and the call answers 1003.
                    if (launchMode == BaseActivity.LaunchMode.INTERNAL || launchMode == BaseActivity.LaunchMode.LAUNCHER_API) {
                        launcher.sendErrorCode(callbackId, 1003);
                        return;
                    }
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    // The explicit intent carries the custom action and the URL as data. Under
                    // "webview_options" it carries the options that the builder derives from the
                    // same argument object.
                    intent.setAction("action.VIEW_LAUNCHER");
                    intent.setData(uri);
                    intent.putExtra(
                            "webview_options", builder.build(context, argumentObject));
                    // The start is posted to the UI thread through a DeferredApiTask, and
                    // WebViewScreenResultCallback gives the answer for the callback id.
                    launcher.runOnUiThread(new DeferredApiTask(
                            launcher, intent, new WebViewScreenResultCallback(this.launcher, callbackId), 1));
                } else {
                    launcher.sendErrorCode(callbackId, 1);
                }
                return;
            case 2:
                String url2;
                try {
                    url2 = JSONUtilities.readOptionalString("url", argumentObject).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                Uri parsedUrl = Uri.parse(url2);
                if (parsedUrl == null) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                Activity activity2 = (Activity) launcher.context;
                // resolveActivity returns null when no activity handles a VIEW intent for this
                // URL, which leaves the answer false.
                ComponentName component = new Intent("android.intent.action.VIEW", parsedUrl).resolveActivity(activity2.getPackageManager());
                boolean isAvailable = false;
                if (component != null) {
                    isAvailable = true;
                    // A match on the system fallback component is not counted as a real handler,
                    // so the answer stays false.
                    if ("{com.android.fallback/com.android.fallback.Fallback}".equals(component.toShortString())) {
                        isAvailable = false;
                    }
                }
                // The answer is a boolean that is true only when a real activity resolved; for
                // example, an https URL on a device with a browser gives true.
                launcher.dispatchEvent(callbackId, isAvailable);
                return;
            case 3:
                String url3;
                JSONObject headers;
                try {
                    url3 = JSONUtilities.readOptionalString("url", argumentObject).get();
                    // "headers" is optional. When present, it is turned into a Bundle, and a
                    // conversion failure answers code 1 without starting anything.
                    headers = JSONUtilities.readJsonObjectOption("headers", argumentObject).orNull();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                Uri uri2 = Uri.parse(url3);
                if (uri2 == null) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                Bundle headersBundle = null;
                if (headers != null) {
                    try {
                        headersBundle = JSONUtilities.toBundle(headers);
                    } catch (JSONException e) {
                        launcher.sendErrorCode(callbackId, 1);
                        return;
                    }
                }
                Activity activity3 = (Activity) launcher.context;
                Intent intent = new Intent("android.intent.action.VIEW", uri2);
                if (headersBundle != null) {
                    // The Bundle goes under "com.android.browser.headers", the extra key browsers
                    // read for additional HTTP request headers.
                    intent.putExtra("com.android.browser.headers", headersBundle);
                }
                try {
                    // Unlike the other starts, this one runs on the calling thread, not through
                    // runOnUiThread. Success is reported only after startActivity returns, and
                    // ActivityNotFoundException becomes code 1000.
                    activity3.startActivity(intent);
                    launcher.dispatchEvent(callbackId);
                    return;
                } catch (ActivityNotFoundException e) {
                    launcher.sendErrorCode(callbackId, 1000);
                    return;
                }
            default:
                Intent appExistIntent = launcher.buildIntent(argumentObject);
                if (appExistIntent == null) {
                    launcher.sendErrorCode(callbackId, 1);
                    return;
                }
                PackageManager packageManager = ((Activity) launcher.context).getPackageManager();
                boolean exists;
                // An explicit component is checked with resolveActivityInfo, so any installed
                // matching activity counts. An implicit intent goes through resolveActivity, and
                // the fallback component is again treated as no match.
                if (appExistIntent.getComponent() != null) {
                    exists = appExistIntent.resolveActivityInfo(packageManager, 0) != null;
                } else {
                    ComponentName resolved = appExistIntent.resolveActivity(packageManager);
                    exists = false;
                    if (resolved != null) {
                        exists = true;
                        if ("{com.android.fallback/com.android.fallback.Fallback}".equals(resolved.toShortString())) {
                            exists = false;
                        }
                    }
                }
                launcher.dispatchEvent(callbackId, exists);
        }
    }
}

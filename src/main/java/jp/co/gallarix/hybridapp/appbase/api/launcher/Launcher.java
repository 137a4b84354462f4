/*
 * An API executor that binds the launcher's method names to LauncherMethod selectors. It also
 * builds, from a call's JSON arguments, the Intent those methods start.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

/**
 * Starts other apps and the in-app web view screen. Each name is bound to a LauncherMethod
 * selector.
 */
public final class Launcher extends ApiExecutor {
    public Launcher(final Context context) {
        super(context);

        // The number passed is the selector LauncherMethod receives, so changing it changes which
        // behaviour a name runs.
        this.registerObjectArgsMethod("startApp", new LauncherMethod(this, 0));
        this.registerObjectArgsMethod("openWebView", new LauncherMethod(this, 1));
        this.registerObjectArgsMethod("canOpenUrl", new LauncherMethod(this, 2));
        this.registerObjectArgsMethod("openUrl", new LauncherMethod(this, 3));
        this.registerObjectArgsMethod("isAppInstalled", new LauncherMethod(this, 4));
    }

    /**
     * packageName with className gives an explicit intent. Otherwise action (with packageName, if
     * any, as the package it is limited to) gives an implicit one, and packageName alone the app's
     * launcher entry. data is the intent's URI. Null when none of them is given.
     */
    public Intent buildIntent(final JSONObject args) {
        // A missing key gives null, and the branches below test these nulls to choose the kind of
        // intent.
        final String packageName = args.optString("packageName", null);
        final String className = args.optString("className", null);
        final String action = args.optString("action", null);
        final String data = args.optString("data", null);
        final Intent intent;
        if (packageName != null && className != null) {
            // Example: {"packageName":"a.b","className":"a.b.Main"} with no action gives an
            // explicit ACTION_MAIN intent for that class.
            intent = new Intent(action != null ? action : Intent.ACTION_MAIN).setClassName(packageName, className);
        } else if (action != null) {
            // With no packageName, setPackage(null) leaves the action free to resolve to any app.
            intent = new Intent(action).setPackage(packageName);
        } else if (packageName != null) {
            // An app without a launcher entry keeps an intent that resolves to nothing.
            final Intent launch = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent = launch != null ? launch : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        } else {
            return null;
        }
        // Data is applied after the branch, so a URI can be combined with any of the three intent
        // kinds.
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }
}

/*
 * Exposes six logging calls (verbose, debug, info, warn, error, log) that write a message to the
 * Android log. Each call is registered with a ConsoleMethodDispatcher carrying an index, which
 * maps back to a MethodName and calls logMessage. logMessage reads the tag and message from the
 * arguments, writes one log line at the matching level and then answers the callback; a failure
 * while reading sends reportError instead.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Console extends ApiExecutor {
    public enum MethodName {
        VERBOSE, DEBUG, INFO, WARN, ERROR, LOG,
    }

    public Console(final Context context) {
        super(context);

        // Each index here must match the case for the same level in
        // ConsoleMethodDispatcher.invoke; 5 and any other value outside 0-4 end up as LOG.
        this.registerObjectArgsMethod("verbose", new ConsoleMethodDispatcher(this, 0));
        this.registerObjectArgsMethod("debug", new ConsoleMethodDispatcher(this, 1));
        this.registerObjectArgsMethod("info", new ConsoleMethodDispatcher(this, 2));
        this.registerObjectArgsMethod("warn", new ConsoleMethodDispatcher(this, 3));
        this.registerObjectArgsMethod("error", new ConsoleMethodDispatcher(this, 4));
        this.registerObjectArgsMethod("log", new ConsoleMethodDispatcher(this, 5));
    }

    public final void logMessage(MethodName methodName, String callbackId, JSONObject args) {
        String tag;
        String message;

        try {
            // When the arguments carry no tag, the application's label from the package manager is
            // used as the log tag.
            final String maybeTag = JSONUtilities.readOptionalString("tag", args).orNull();
            if (maybeTag == null) {
                final Context applicationContext = this.context.getApplicationContext();
                final PackageManager packageManager = applicationContext.getPackageManager();
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), 0);
                tag = (String) packageManager.getApplicationLabel(applicationInfo);
            }
            else {
                tag = maybeTag;
            }
            // get() throws NoSuchElementException when message is absent, which is caught below
            // and answered with reportError and no payload.
            message = JSONUtilities.readOptionalString("message", args).get();
        }
        catch (JSONException e) {
            this.reportError(callbackId, null);
            return;
        }
        catch (NoSuchElementException e) {
            this.reportError(callbackId, null);
            return;
        }
        catch (PackageManager.NameNotFoundException e) {
            this.reportError(callbackId, null);
            return;
        }

        switch (methodName) {
            case VERBOSE:
                Log.v(tag, message);
                break;
            // The log method writes at the verbose level, exactly like verbose.
            case LOG:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }
        // Success is dispatched only after the log line is written; every error path has already
        // returned.
        this.dispatchEvent(callbackId);
    }
}

/*
 * Base class for a native API object that the page calls through an ApiBridge. Subclasses register
 * named methods into a shared map. execute() looks a method up by name, picks the no-argument or
 * object-argument variant from the runtime type of args, runs it on the instance's thread pool and
 * waits for it to finish. It reports failures back through the bridge. The bridge is held weakly
 * and set by init(), so methods that need it quietly do nothing once it is gone. dispatchEvent and
 * notifyEvent build JavaScript calls to the page's handler functions, and the permission helpers
 * check manifest and runtime grants.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;

import java.util.Collections;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiExecutor {
	@NonNull
	public final Context context;
	@NonNull
	public final ExecutorService executorService;
	@NonNull
	public final Map methods = Collections.synchronizedMap(new HashMap());
	@Nullable
	public WeakReference<ApiBridge> bridgeRef;
	@Nullable
	public String callbackId;

	public ApiExecutor(@NonNull final Context context) {
		super();
		this.context = context;
        this.executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Reports an error for the given method to the bridge
	 */
	public final void reportError(@NonNull final String callbackId,
		@NonNull final ApiError error)
	{
		final ApiBridge bridge;
		if (this.bridgeRef == null || (bridge = this.bridgeRef.get()) == null) {
			return;
		}
		bridge.notifyError(this, callbackId, error);
	}

	/**
	 * This is a method to send an event to the front end
	 * @param eventName : Event name
	 * @param values arguments passed to the front end function
	 */
	@MainThread
	public final void dispatchEvent(final String eventName,
		@Nullable final Object... values) {
		final ApiBridge bridge;
		if (this.bridgeRef == null || (bridge = this.bridgeRef.get()) == null) {
			return;
		}
		final String key = bridge.bridgeName;
		if (key == null) {
			return;
		}
		final ApiBridge.FunctionNames functionNames
			= (ApiBridge.FunctionNames)bridge.functionNames.get(key);
		if (functionNames == null) {
			return;
		}
		final String functionName = functionNames.dispatchName;
		// With dispatchName "d", bridgeName "b", callbackId "c1", eventName "done" and no values,
		// the finished script is window['d'] && window['d']('b', 'c1', 'done'); and the && guard
		// turns it into a no-op if the page has not defined the function. Each value is appended
		// as a further argument after conversion by JSONUtilities.toJsonString.
		final String javascriptFunction = String.format(
			"window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
			functionName, bridge.bridgeName, this.callbackId, eventName);
		final StringBuilder sb = new StringBuilder(javascriptFunction);
		for (final Object value : values) {
			sb.append(", ").append(JSONUtilities.toJsonString(value));
		}
		sb.append(");");
		bridge.evaluateScript(sb.toString(), null);
	}

	/**
	 * Sends a notification to the front end and receives the script result
	 * @param eventName : Event name
	 * @param values arguments passed to the front end function
	 */
	@MainThread
	public final void notifyEvent(final String eventName,
		@Nullable final Object... values) {
		final ApiBridge bridge;
		if (this.bridgeRef == null || (bridge = this.bridgeRef.get()) == null) {
			return;
		}
		final String key = bridge.bridgeName;
		if (key == null) {
			return;
		}
		final ApiBridge.FunctionNames functionNames
			= (ApiBridge.FunctionNames)bridge.functionNames.get(key);
		if (functionNames == null) {
			return;
		}
		final String functionName = functionNames.notifyName;
		final String javascriptFunction = String.format(
			"window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
			functionName, bridge.bridgeName, this.callbackId, eventName);
		final StringBuilder sb = new StringBuilder(javascriptFunction);
		for (final Object value : values) {
			sb.append(", ").append(JSONUtilities.toJsonString(value));
		}
		sb.append(");");
		// Builds the same script as dispatchEvent but uses notifyName. It also passes a
		// ScriptResultCallback, so the script's result is received rather than dropped.
		bridge.evaluateScript(sb.toString(), new ScriptResultCallback());
	}

	/**
	 * UiThreadでRunnableを実行する
	 * @param runnable runnable
	 */
	@MainThread
	public final void runOnUiThread(final Runnable runnable) {
		((Activity) this.context).runOnUiThread(runnable);
	}

	/**
	 * Get WebView from ApiBridge
	 * @return WebView in holds ApiBridge
	 */
	@Nullable
	public final WebView getWebView() {
		final ApiBridge bridge;
		if ((bridge = this.bridgeRef.get()) != null) {
			return bridge.webView;
		}
		return null;
	}

	/**
	 * Selects the job from the type of args. A JSONObject uses the object-args method. Anything
	 * that is neither a JSONObject nor a JSONArray, null included, uses the no-arg method. A
	 * JSONArray never selects a job. For example, a name registered with registerNoArgMethod but
	 * called with a JSONObject finds objectArgsMethod null, so job stays null and the caller gets
	 * error 4.
	 */
	public final void execute(@NonNull final String methodName,
			@NonNull final String callbackId, @Nullable final Object args) {
		final MethodSpec spec;
		Callable job = null;
		if ((spec = (MethodSpec)this.methods.get(methodName)) != null) {
			if (args instanceof JSONObject) {
				if (spec.objectArgsMethod != null) {
					job = new ObjectArgsCall(spec, callbackId, args);
				}
			} else if (!(args instanceof JSONArray) && spec.noArgMethod != null) {
				job = new NoArgCall(spec, callbackId);
			}
		}
		// Code 4 with a null message covers an unknown name, an argument type that has no matching
		// method, and a job that returns false. Code 7 with the exception text covers a submit or
		// wait that fails.
		int errorCode = 4;
		String errorMessage = null;
		boolean success = false;
		try {
			// get() blocks the calling thread until the job finishes. The job's result is unboxed
			// as a boolean to decide success. After destroy() the pool rejects the submit, which
			// ends up as error 7.
			if (job != null && (boolean)executorService.submit(job).get()) {
				success = true;
			}
		} catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
			errorMessage = e.toString();
			errorCode = 7;
		}
		if (!success) {
			final ApiBridge bridge;
			if (this.bridgeRef != null
				&& (bridge = this.bridgeRef.get()) != null) {
				bridge.notifyError(this, callbackId, new ApiError(errorMessage, errorCode));
			}
		}
	}

	/**
	 * The register methods leave exactly one of the two method fields non-null. permissions is
	 * non-null only when registerPermissionMethod created the spec.
	 */
	public static class MethodSpec {
		public final NoArgMethod noArgMethod;
		public final ObjectArgsMethod objectArgsMethod;
		public final String[] permissions;

		public MethodSpec(final NoArgMethod noArgMethod,
			final ObjectArgsMethod objectArgsMethod,
			final String[] permissions)
		{
			super();
			this.noArgMethod = noArgMethod;
			this.objectArgsMethod = objectArgsMethod;
			this.permissions = permissions;
		}
	}

    /**
	 * ActivityResultCallback
	 */
	public interface ActivityResultCallback {
		void onResult(final Intent intent);
		void onCancel();
		void onComplete();
	}

	/**
	 * コールバック結果のためのインターフェース
	 * @param <T> result object
	 */
	public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
	}

	public interface RequestPermissionResultCallback {
		void onResult(final Map permissions);
	}

	@FunctionalInterface
	public interface NoArgMethod {
		void invoke(@NonNull final String callbackId);
	}

	@FunctionalInterface
	public interface ObjectArgsMethod {
		void invoke(@NonNull final String callbackId, @Nullable final JSONObject args);
	}

	public interface ArrayArgsMethod {

	}

	/**
	 * インスタンス生成の際に必ず実行される
	 */
	public final void init(@NonNull final ApiBridge bridge,
		@NonNull final String callbackId) {
		// Wrapping the bridge weakly means a later reportError, dispatchEvent, notifyEvent or
		// execute returns without effect once the bridge has been collected.
		this.bridgeRef = new WeakReference(bridge);
		this.callbackId = callbackId;
	}

	public final void registerNoArgMethod(@NonNull final String methodName,
		@NonNull final NoArgMethod noArgMethod)
	{
		synchronized (this.methods) {
			this.methods.put(methodName, new MethodSpec(noArgMethod, null, null));
		}
	}

	public final void registerObjectArgsMethod(@NonNull final String methodName,
		@NonNull final ObjectArgsMethod objectArgsMethod)
	{
		synchronized (this.methods) {
			this.methods.put(methodName, new MethodSpec(null, objectArgsMethod, null));
		}
	}

	/**
	 * Registers an object-args method in the same way as registerObjectArgsMethod, and also
	 * records the permissions for getPermissions.
	 */
	public final void registerPermissionMethod(@NonNull final String methodName,
		@NonNull final ObjectArgsMethod objectArgsMethod,
		@NonNull final String[] permissions)
	{
		synchronized (this.methods) {
			this.methods.put(methodName, new MethodSpec(null, objectArgsMethod, permissions));
		}
	}

	/**
	 * @param methodName 呼び出し元メソッド名
	 * @return 許可が付いていた場合、そのallowsの文字列配列を返す
	 */
	@Nullable
	public final String[] getPermissions(@NonNull final String methodName) {
		// Returns null both for an unknown name and for a method registered without permissions.
		final MethodSpec spec = (MethodSpec)this.methods.get(methodName);
		if (spec != null) {
			return spec.permissions;
		}
		return null;
	}

	/**
	 * Returns false when the bridge has been collected; otherwise the bridge decides.
	 */
	public final boolean checkPermissions(@NonNull final String[] permissions) {
		final ApiBridge bridge;
		if ((bridge = this.bridgeRef.get()) != null) {
			return bridge.hasPermissions(permissions);
		}
		return false;
	}

	/**
	 * Checks the permissions declared in this package's own manifest, not runtime grants. It
	 * returns false if the package lookup throws NameNotFoundException or the list is absent.
	 */
	public final boolean hasRequestedPermission(@NonNull final String permission) {
		boolean result = false;
		final Context context = this.context;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);

			if (info != null && info.requestedPermissions != null) {
				for (final String requested : info.requestedPermissions) {
					if (requested.equals(permission)) {
						result = true;
						break;
					}
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// () na
		}
		return result;
	}

	/**
	 * Returns true if at least one permission is granted, and false for an empty array. The |=
	 * operator keeps checking every entry instead of stopping at the first match. Like
	 * runOnUiThread, this requires the context to be an Activity, or the cast throws.
	 */
	public final boolean checkAnyPermission(final @NonNull String[] requestPermissions) {
		boolean executablePermissionFound = false;
		final Activity activity = (Activity)this.context;
		for (final String permission : requestPermissions) {
			executablePermissionFound |= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		return executablePermissionFound;
	}

    public final void sendErrorCode(final String callbackId, final int errorCode) {
        this.reportError(callbackId, new ApiError(null, errorCode));
    }

    public void onStart() {
    }

    public void onStop() {
    }

	/*
	 * Process before deletion
	 */
	public void destroy() {
	    // shutdown() lets running jobs finish but rejects new submissions.
	    this.executorService.shutdown();
	}
}

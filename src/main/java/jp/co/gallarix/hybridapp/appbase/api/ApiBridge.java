/*
 * Links JavaScript calls to native API executors kept by ApiManager, keyed by group and executor
 * id. Scripts reach the page only after it calls register. The page then calls createExecutor for
 * each API, execute for each call and release for each group, and destroy releases every remaining
 * group. The groups set lets sendEvent, pause and resume reach all executors of this bridge.
 * execute can block the JavaScript thread on this object's monitor until
 * setRequestingPermission(false) wakes it.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;


import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.PermissionRequestRunner;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;

import org.json.JSONArray;

/**
 * The page's way to the native APIs: ContentsFragment adds it to its WebView as the JavaScript
 * object "Bridge". The page registers its callback function names, creates executors of APIs in a
 * group, executes their methods, and releases the group. Answers come back as scripts built by
 * ApiExecutor (dispatchEvent / notifyEvent) and notifyError, run on the UI thread.
 */
public final class ApiBridge {
	@NonNull
	public final ContentsFragment host;
	@NonNull
	public final WebView webView;
	@NonNull
	public final LifecycleOwner lifecycleOwner;
	/** Page title and URL, set by the WebView clients and shown by the toolbars. */
	public final MutableLiveData<String> titleLiveData = new MutableLiveData<>();
	public final MutableLiveData<String> urlLiveData = new MutableLiveData<>();
	/** The bridge name the page registered last; its FunctionNames are used for every script. */
	@Nullable
	public String bridgeName;
	public final Map functionNames = Collections.synchronizedMap(new HashMap());
	/** Scripts reach the page only while ready: set when the page registers, cleared by destroy. */
	public boolean ready;
	/** Cleared when the fragment's view is destroyed; page calls are then ignored. */
	public boolean active = true;
	/** While execute waits for a permission answer, pause/resume leave the executors alone. */
	public boolean requestingPermission;
	/** Executor groups made through this bridge. */
	public final Set groups = Collections.synchronizedSet(new HashSet());

	public ApiBridge(@NonNull final ContentsFragment host, @NonNull final WebView webView) {
		this.host = host;
		this.webView = webView;
		this.lifecycleOwner = host;
	}

	public static final class FunctionNames {
		public final String dispatchName;
		public final String notifyName;

		public FunctionNames(final String dispatchName, final String notifyName) {
			this.dispatchName = dispatchName;
			this.notifyName = notifyName;
		}
	}

	public interface CallbackResult<T> {
	}

	/**
	 * Page: names the page functions that receive answers and events under bridgeName.
	 */
	@JavascriptInterface
	public void register(final String bridgeName, final String dispatchName, final String notifyName) {
		// Registering under a new name switches bridgeName but keeps the older entries in the map.
		this.functionNames.put(bridgeName, new FunctionNames(dispatchName, notifyName));
		this.bridgeName = bridgeName;
		this.ready = true;
	}

	/**
	 * Page: gets or creates the executor executorId of API apiName in group. An unregistered name
	 * gets a DisabledApi.
	 */
	@JavascriptInterface
	public void createExecutor(final String group, final String apiName, final String executorId) {
		final ApiManager manager = ApiManager.getInstance();
		manager.ensureGroup(group);
		// Recorded so that sendEvent, pause, resume and destroy reach this group; the Set ignores
		// repeated calls for the same group.
		this.groups.add(group);
		manager.getOrCreateExecutor(this.webView.getContext(), this, group, apiName, executorId,
			new JSONArray());
	}

	/**
	 * Page: runs method of the executor with the JSON text args ("null" for none); the answer
	 * comes back under callId. An unknown executor is ignored. A permission-gated method whose
	 * permissions are not all granted first asks for them and waits for the answer (kind 19
	 * clears the flag); the method then checks the outcome itself.
	 */
	@JavascriptInterface
	public void execute(final String group, final String executorId, final String method,
		final String callId, final String args) {
		final ApiExecutor executor = ApiManager.getInstance().findExecutor(group, executorId);
		// A call after destroy, or one for an executor the manager does not know, is dropped
		// without any answer to callId.
		if (!this.active || executor == null) {
			return;
		}
		final String[] permissions = executor.getPermissions(method);
		// null means the method needs no permission; e.g. a method needing CAMERA without the
		// grant posts the request and this thread waits.
		if (permissions != null && !hasPermissions(permissions)) {
			// The flag is set before the request is posted, so an answer that clears it quickly
			// cannot be overwritten before the wait loop starts.
			setRequestingPermission(true);
			requestPermissions(permissions, new MultiTaskHandler(19, this));
			synchronized (this) {
				// The loop also covers spurious wakeups; only the flag being cleared ends it.
				while (this.requestingPermission) {
					try {
						wait();
					} catch (final InterruptedException e) {
						// An interrupt stops the wait, and the method runs anyway.
						break;
					}
				}
			}
		}
		// Runs after any wait, whatever the user chose; parseLiteral turns the JSON text, e.g.
		// "null", into the argument object.
		executor.execute(method, callId, JSONUtilities.parseLiteral(args));
	}

	/**
	 * Page: destroys every executor of the group.
	 */
	@JavascriptInterface
	public void release(final String group) {
		// Removed before the executors are destroyed, so executors() stops listing them.
		this.groups.remove(group);
		ApiManager.getInstance().destroyExecutors(group);
	}

	/**
	 * An error answers callbackId with a fifth argument after a null value: {"code", "message"},
	 * or null when the API gives no detail.
	 */
	public void notifyError(@NonNull final ApiExecutor executor, @NonNull final String callbackId,
		@Nullable final ApiError error) {
		Map detail = null;
		if (error != null) {
			detail = new HashMap();
			detail.put("code", error.code);
			detail.put("message", error.message);
		}
		// E.g. ApiError("denied", 1000) answers with a null value and the detail {"code": 1000,
		// "message": "denied"}.
		executor.dispatchEvent(callbackId, null, detail);
	}

	/**
	 * Runs the script in the page on the UI thread (DeferredApiTask kind 0).
	 */
	public void evaluateScript(@NonNull final String script, @Nullable final ValueCallback callback) {
		// post queues the task on the WebView's UI thread, so this can be called from any thread.
		this.webView.post(new DeferredApiTask(this, script, callback, 0));
	}

	/**
	 * Page events (battery, backbutton, ...) go to every "event" executor of this bridge.
	 */
	public void sendEvent(@NonNull final String eventName, @Nullable final Object param) {
		// Walks a snapshot, so executors created or released meanwhile do not disturb the loop.
		for (final Object executor : executors()) {
			if (executor instanceof Event) {
				((Event)executor).dispatchEvent(eventName, param);
			}
		}
	}

	/**
	 * An empty array counts as all granted.
	 */
	public boolean hasPermissions(@NonNull final String[] permissions) {
		for (final String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this.webView.getContext(), permission)
				!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void requestPermissions(@NonNull final String[] permissions,
		@NonNull final ContentsFragment.OnRequestPermissionsResultHandler handler) {
		// Posted to the UI thread because execute calls this from the JavaScript thread.
		this.webView.post(new PermissionRequestRunner(this.host, permissions, handler));
	}

	/**
	 * synchronized so that the flag change and notifyAll happen under the monitor execute waits
	 * on; clearing the flag releases that wait.
	 */
	public synchronized void setRequestingPermission(final boolean requestingPermission) {
		this.requestingPermission = requestingPermission;
		notifyAll();
	}

	/**
	 * Starts the intent for a result; runs on the UI thread.
	 */
	public void handleActivityResult(@NonNull final Intent intent,
		@NonNull final ContentsFragment.OnActivityResultHandler handler) {
		this.host.launchActivityForResult(intent, handler);
	}

	public void pause() {
		if (!this.requestingPermission) {
			for (final Object executor : executors()) {
				((ApiExecutor)executor).onStop();
			}
		}
	}

	public void resume() {
		if (!this.requestingPermission) {
			for (final Object executor : executors()) {
				((ApiExecutor)executor).onStart();
			}
		}
	}

	/**
	 * The executors of this bridge's groups, copied under the manager's lock.
	 */
	private ArrayList executors() {
		final ArrayList list = new ArrayList();
		final ApiManager manager = ApiManager.getInstance();
		synchronized (manager.executors) {
			// toArray snapshots the synchronized set, which would otherwise need its own lock
			// while being iterated.
			for (final Object group : this.groups.toArray()) {
				final Map map = (Map)manager.executors.get(group);
				if (map != null) {
					list.addAll(map.values());
				}
			}
		}
		return list;
	}

	/**
	 * Releases every group of this bridge; no script reaches the page afterwards.
	 */
	public void destroy() {
		// Both flags are cleared first, so page calls arriving during the release are ignored.
		this.ready = false;
		this.active = false;
		// Iterates over a copy because release removes each group from groups.
		for (final Object group : this.groups.toArray()) {
			release((String)group);
		}
	}
}

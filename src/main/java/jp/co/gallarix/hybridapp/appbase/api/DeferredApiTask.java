/*
 * Runs one of two deferred actions, selected by kind. Kind 0 casts target, value and callback to a
 * bridge, a script and a ValueCallback. Any other kind casts them to an executor, an Intent and an
 * ActivityResultCallback. The constructor arguments therefore have to match the kind, or run()
 * throws a ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase.api;


import android.content.Intent;
import android.webkit.ValueCallback;

/**
 * Runnable that runs one of several deferred tasks selected by kind
 */
public final class DeferredApiTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object value;
	public final Object callback;

	public DeferredApiTask(Object target, Object value, Object callback, int kind) {
		this.kind = kind;
		this.target = target;
		this.value = value;
		this.callback = callback;
	}

	public final void run() {
		switch (kind) {
			case 0: {
				ApiBridge bridge = (ApiBridge) target;
				String script = (String) value;
				ValueCallback valueCallback = (ValueCallback) callback;
				// If the bridge is not ready, the script is dropped and valueCallback is never
				// called.
				if (bridge.ready) {
					bridge.webView.evaluateJavascript(script, valueCallback);
				}
			}
			break;
			default: {
				ApiExecutor executor = (ApiExecutor) target;
				Intent intent = (Intent) value;
				ApiExecutor.ActivityResultCallback resultCallback = (ApiExecutor.ActivityResultCallback) callback;
				// If the bridge has been collected, nothing runs, and onComplete is not called
				// either.
				ApiBridge bridge = executor.bridgeRef.get();
				if (bridge != null) {
					bridge.handleActivityResult(intent,
							new MultiTaskHandler(20, resultCallback));
					// onComplete runs only after handleActivityResult has returned.
					resultCallback.onComplete();
				}
			}
			break;
		}
	}
}

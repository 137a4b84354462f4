/*
 * A ValueCallback that drops the script's result, so notify scripts can run without anything
 * reading what they return.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

/**
 * Receives the result of a notify script (ApiExecutor.notifyEvent). The page's answer is not used.
 */
public final class ScriptResultCallback implements ValueCallback<String> {
	@Override
	public void onReceiveValue(final String value) {
	}
}

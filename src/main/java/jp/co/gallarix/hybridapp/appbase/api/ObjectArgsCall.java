/*
 * Wraps an object-argument API method as a Callable that hands callbackId and args to
 * spec.objectArgsMethod, which answers the page itself.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A page call of an ObjectArgsMethod, run on the executor's pool. Returns true once the method
 * has returned; a throw surfaces as ExecutionException (code 7).
 */
final class ObjectArgsCall implements Callable {
	public final ApiExecutor.MethodSpec spec;
	public final String callbackId;
	public final Object args;

	public ObjectArgsCall(final ApiExecutor.MethodSpec spec, final String callbackId, final Object args) {
		this.spec = spec;
		this.callbackId = callbackId;
		this.args = args;
	}

	@Override
	public Object call() {
		// Parsed arguments of any shape other than a JSONObject make this cast throw
		// ClassCastException; a null args passes through as null.
		this.spec.objectArgsMethod.invoke(this.callbackId, (JSONObject)this.args);
		return true;
	}
}

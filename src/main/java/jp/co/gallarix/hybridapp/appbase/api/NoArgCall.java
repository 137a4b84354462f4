/*
 * Wraps a no-argument API method as a Callable: call passes callbackId to spec.noArgMethod, and
 * that method answers the page itself.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

/**
 * A page call of a NoArgMethod, run on the executor's pool. Returns true once the method has
 * returned; a throw surfaces as ExecutionException (code 7).
 */
final class NoArgCall implements Callable {
	public final ApiExecutor.MethodSpec spec;
	public final String callbackId;

	public NoArgCall(final ApiExecutor.MethodSpec spec, final String callbackId) {
		this.spec = spec;
		this.callbackId = callbackId;
	}

	@Override
	public Object call() {
		this.spec.noArgMethod.invoke(this.callbackId);
		return true;
	}
}

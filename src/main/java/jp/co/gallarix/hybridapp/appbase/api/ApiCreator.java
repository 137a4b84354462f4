/*
 * Builds one ApiExecutor from an ApiClassSpec by reflection and binds it to a bridge and callback
 * id. ApiManager calls instantiate() directly and then reads the executor field. run() lets the
 * same work be posted as a Runnable.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;

/**
 * Creates and initializes an ApiExecutor instance
 */
class ApiCreator implements Runnable {
	@NonNull
	public final Context context;
	@NonNull
	public final ApiBridge bridge;
	@Nullable
	public ApiExecutor executor;
	@NonNull
	public final String callbackId;
	@NonNull
	public final ApiClassSpec spec;

	public ApiCreator(@NonNull final Context context,
		@NonNull final ApiBridge bridge, @NonNull final String group,
		@NonNull final String callbackId, @NonNull final JSONArray args,
		@NonNull final ApiClassSpec spec) {

		super();
		this.context = context;
		this.bridge = bridge;
		this.callbackId = callbackId;
		this.spec = spec;
	}

	/**
	 * Looks up the public (Context) constructor, creates the instance and calls init. If any of
	 * the caught reflection exceptions is thrown, executor stays null. Callers read that null as
	 * "no executor".
	 */
	public final void instantiate() {
		final Class<? extends ApiExecutor> target = spec.apiClass;
		try {
			final Constructor<? extends ApiExecutor> constructor
				= target.getConstructor(Context.class);
			this.executor = constructor.newInstance(context);
			// init runs straight after construction, so bridgeRef and callbackId are set before
			// the caller receives the executor.
			this.executor.init(bridge, callbackId);
		} catch (final NoSuchMethodException
			| IllegalAccessException
			| InstantiationException
			| InvocationTargetException e) {
			// () Don't care;
		}
	}

	@Override
	public final void run() {
		instantiate();
	}
}

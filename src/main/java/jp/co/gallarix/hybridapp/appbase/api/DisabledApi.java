/*
 * An executor with only the base class setup and no registered methods, handed out by
 * ApiBridge.createExecutor.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Stands for an API name that is not registered. It has no methods, so every call is answered
 * with code 4.
 */
public class DisabledApi extends ApiExecutor {
	public DisabledApi(@NonNull final Context context) {
		super(context);
	}
}

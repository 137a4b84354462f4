/*
 * Carries an error's code and optional message to ApiBridge.notifyError, which sends both to the
 * page as a detail object.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import androidx.annotation.Nullable;

/**
 * An error answer to a page call: code 4 for an unknown method or wrong argument shape, 7 for a
 * job that failed to run, otherwise the API's own code.
 */
public final class ApiError {
	@Nullable
	public final String message;
	public final int code;

	public ApiError(@Nullable final String message, final int code) {
		this.message = message;
		this.code = code;
	}
}

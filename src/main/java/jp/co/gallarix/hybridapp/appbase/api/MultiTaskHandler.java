/*
 * Routes four kinds of callback to a target object: a permission result, an activity result, a
 * camera frame and a Play Services Task completion. Each method casts target to the type it needs,
 * so the target given at construction must match the interface the handler is used through.
 * onActivityResult and handleBarcode ignore kind. onRequestPermissionsResult and onComplete switch
 * on kind to choose both the target type and the action.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.camera.core.ImageProxy;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

public final class MultiTaskHandler
		implements EventSink, OnCompleteListener, ContentsFragment.OnRequestPermissionsResultHandler,
		ContentsFragment.OnActivityResultHandler
{
	/**
	 * Read only by onRequestPermissionsResult and onComplete.
	 */
	public final int kind;
	public final Object target;

	public MultiTaskHandler(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	@Override
    public void onRequestPermissionsResult(final Map result)
	{
		switch (this.kind)
		{
		// Every kind except 19 passes the result map to the callback.
		default:
			final ApiExecutor.RequestPermissionResultCallback callback = (ApiExecutor.RequestPermissionResultCallback) target;
			callback.onResult(result);
			break;
		// Kind 19 ignores the map and only clears the bridge's requesting flag.
		case 19:
			final ApiBridge bridge = (ApiBridge)target;
			bridge.setRequestingPermission(false);
		}
	}

	@Override
	public void onActivityResult(final ActivityResult result)
	{
		final ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback) this.target;
		// A code other than RESULT_OK, including RESULT_CANCELED, goes to onCancel.
		if (result.getResultCode() == Activity.RESULT_OK) {
			callback.onResult(result.getData());
		} else {
			callback.onCancel();
		}
	}

	@Override
	public void handleBarcode(final ImageProxy image)
	{
		((jp.co.gallarix.hybridapp.appbase.api.barcode.FrameAnalyzer)target).analyze(image);
	}

    /**
	 * Handles completion of a {@link Task}.
	 */
	@Override
	public void onComplete(final Task task) {
		// Kinds outside 5 to 8 match no case, so no callback is invoked.
		switch (this.kind)
		{
			case 5:
				ApiTaskCallback taskCallback = (ApiTaskCallback) target;
				Exception exception = null;
				// Kind 5 tests isComplete(), while kinds 6 and 8 test isSuccessful(). On success the
				// callback gets a null exception.
				if (!task.isComplete()) {
					exception = task.getException();
				}
				taskCallback.onComplete(exception);
				break;

			case 6:
				taskCallback = (ApiTaskCallback) target;
				exception = null;
				if (!task.isSuccessful()) {
					exception = task.getException();
				}
				taskCallback.onComplete(exception);
				break;

			case 7:
				taskCallback = (ApiTaskCallback) target;
				String token = null;
				exception = null;
				if (task.isSuccessful()) {
					// The result is cast to String, so a result of another type throws
					// ClassCastException.
					token = (String) task.getResult();
				} else {
					exception = task.getException();
				}

				// Kind 7 does not call taskCallback.onComplete; it replies through the callback's
				// executor and callbackId instead.
				ApiExecutor executor = taskCallback.executor;
				String callbackId = taskCallback.callbackId;
				// A successful task with a null result also takes the error path, with a null
				// exception.
				if (token != null) {
					executor.dispatchEvent(callbackId, token);
				} else {
					executor.reportError(
						callbackId, FirebaseMessaging.toApiError(exception));
				}
				break;

			case 8:
				taskCallback = (ApiTaskCallback) target;
				exception = null;
				if (!task.isSuccessful()) {
					exception = task.getException();
				}
				taskCallback.onComplete(exception);
				break;
		}
	}
}

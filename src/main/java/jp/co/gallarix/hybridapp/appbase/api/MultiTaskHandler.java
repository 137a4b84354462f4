package jp.co.gallarix.hybridapp.appbase.api;

import androidx.activity.result.ActivityResult;
import androidx.camera.core.ImageProxy;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * One class serves many callback interfaces. `kind` picks the behaviour, and `target` must be the
 * type that behaviour casts it to, or the call fails with a ClassCastException.
 */
public final class MultiTaskHandler
		implements EventSink, OnCompleteListener, ContentsFragment.OnRequestPermissionsResultHandler,
		ContentsFragment.OnActivityResultHandler
{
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
		// Kind 19 only clears the bridge's requesting-permission flag and ignores the result map.
		// Every other kind forwards the map unchanged.
		switch (this.kind)
		{
		default:
			final ApiExecutor.RequestPermissionResultCallback s = (ApiExecutor.RequestPermissionResultCallback) target;
			s.onResult(result);
			break;
		case 19:
			final ApiBridge s2 = (ApiBridge)target;
			s2.setRequestingPermission(false);
		}
	}

	@Override
	public void onActivityResult(final ActivityResult result)
	{
		final ApiExecutor.ActivityResultCallback s = (ApiExecutor.ActivityResultCallback) this.target;
		// -1 is Activity.RESULT_OK. Any other code, including 0, goes to onCancel.
		if (result.getResultCode() == -1) {
			s.onResult(result.getData());
		} else {
			s.onCancel();
		}
	}

	@Override
	public void handleBarcode(final ImageProxy barcode)
	{
		((jp.co.gallarix.hybridapp.appbase.api.barcode.FrameAnalyzer)target).analyze(barcode);
	}

    /**
	 * Handles completion of a {@link Task}.
	 */
	@Override
	public void onComplete(final Task o) {
		int kind = this.kind;
		switch (kind)
		{
			case 5:
				ApiTaskCallback u = (ApiTaskCallback) target;
				Exception exception = null;
				// Kind 5 tests isComplete(), while kinds 6 and 8 test isSuccessful(). On success the
				// callback gets a null exception.
				if (!o.isComplete()) {
					exception = o.getException();
				}
				u.onComplete(exception);
				break;

			case 6:
				u = (ApiTaskCallback) target;
				exception = null;
				if (!o.isSuccessful()) {
					exception = o.getException();
				}
				u.onComplete(exception);
				break;

			case 7:
				u = (ApiTaskCallback) target;
				String s = null;
				exception = null;
				if (o.isSuccessful()) {
					s = (String) o.getResult();
				} else {
					exception = o.getException();
				}

				ApiExecutor executor = u.executor;
				String callbackId = u.callbackId;
				// A successful task whose result is null also takes the reportError path, with a
				// null exception.
				if (s != null) {
					executor.dispatchEvent(callbackId, s);
				} else {
					executor.reportError(
						callbackId, FirebaseMessaging.toApiError(exception));
				}
				break;

			case 8:
				u = (ApiTaskCallback) target;
				exception = null;
				if (!o.isSuccessful()) {
					exception = o.getException();
				}
				u.onComplete(exception);
				break;
		}
	}
}

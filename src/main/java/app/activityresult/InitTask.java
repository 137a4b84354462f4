/*
 * Runs ResultHelper.prepare for the activity off the main thread, then reports the outcome to a
 * ResultListener. Zero means success; any other value is the code from a caught setup exception.
 */
package app.activityresult;

import android.content.Intent;
import android.os.AsyncTask;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import setup.ErrorCodeException;
import setup.SetupException;

public final class InitTask extends AsyncTask<Void, Void, Integer> {

    public final BaseActivity activity;
    public final ResultListener callback;

    public InitTask(BaseActivity activity, ResultListener resultListener) {
        this.activity = activity;
        this.callback = resultListener;
    }

    @Override
    public final  Integer doInBackground(Void[] voidArr) {
        // Stays 0 unless prepare throws one of the two caught exceptions, whose code field then
        // becomes the result.
        Integer result = 0;
        try {
            ResultHelper.prepare(this.activity);
        } catch (ErrorCodeException e) {
            result = e.code;
        } catch (SetupException e2) {
            result = e2.code;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Integer status) {
        int result = status.intValue();
        ResultListener listener = this.callback;
        if (result == 0) {
            listener.onComplete();
        } else {
            // A nonzero code goes both to the error intent factory and to the listener as the
            // second argument.
            Intent intent = ResultHelper.errorFactory.create(status.intValue(), this.activity, "pi");
            listener.startIntent(intent, status.intValue());
        }
    }
}

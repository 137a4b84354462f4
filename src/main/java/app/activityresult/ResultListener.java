/*
 * Callbacks used by InitTask: one for completion, one for an intent to start with a code.
 */
package app.activityresult;

import android.content.Intent;

public interface ResultListener {

    void onComplete();

    void startIntent(Intent intent, int i);
}

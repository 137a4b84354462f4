/*
 * Routes results from activity-result launchers to the one-shot handler stored on the lifecycle
 * observer. Index 0 takes an ActivityResult for activityResultHandler, and any other index takes a
 * map of permission names to grant flags for permissionsResultHandler. A result that arrives while
 * the matching handler is null is dropped.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class LifeCycleResultDispatcher implements ActivityResultCallback {
    public final int index;
    public final ContentsFragment.MyLifeCycleObserver observer;

    @Override
    public final void onActivityResult(Object result) {
        switch (this.index) {
            case 0:
                ActivityResult activityResult = (ActivityResult) result;
                ContentsFragment.MyLifeCycleObserver myLifeCycleObserver = this.observer;
                ContentsFragment.OnActivityResultHandler onActivityResultHandler = myLifeCycleObserver.activityResultHandler;
                if (onActivityResultHandler != null) {
                    onActivityResultHandler.onActivityResult(activityResult);
                    // Cleared after the call, so each registered handler runs at most once; a
                    // handler that registers a replacement from inside its own callback has it
                    // wiped here.
                    myLifeCycleObserver.activityResultHandler = null;
                    return;
                }
                return;
            default:
                Map grantResults = (Map) result;
                ContentsFragment.MyLifeCycleObserver myLifeCycleObserver2 = this.observer;
                ContentsFragment.OnRequestPermissionsResultHandler onRequestPermissionsResultHandler = myLifeCycleObserver2.permissionsResultHandler;
                if (onRequestPermissionsResultHandler != null) {
                    onRequestPermissionsResultHandler.onRequestPermissionsResult(grantResults);
                    myLifeCycleObserver2.permissionsResultHandler = null;
                    return;
                }
                return;
        }
    }

    public LifeCycleResultDispatcher(ContentsFragment.MyLifeCycleObserver observer, int index) {
        this.index = index;
        this.observer = observer;
    }
}

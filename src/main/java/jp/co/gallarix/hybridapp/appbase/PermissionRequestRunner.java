/*
 * Starts a runtime permission request through the fragment's lifecycle observer, storing the
 * handler on the observer first so the result dispatcher finds it when the answer arrives. Without
 * an observer nothing is launched and the handler is never called.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class PermissionRequestRunner implements Runnable {
    public final ContentsFragment fragment;
    public final ContentsFragment.OnRequestPermissionsResultHandler handler;
    public final String[] permissions;

    @Override
    public final void run() {
        ContentsFragment.MyLifeCycleObserver observer = this.fragment.lifeCycleObserver;
        if (observer != null) {
            observer.permissionsResultHandler = this.handler;
            observer.permissionLauncher.launch(this.permissions);
        }
    }

    public PermissionRequestRunner(ContentsFragment fragment, String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        this.fragment = fragment;
        this.permissions = permissions;
        this.handler = handler;
    }
}

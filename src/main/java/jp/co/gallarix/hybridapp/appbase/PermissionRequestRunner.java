package jp.co.gallarix.hybridapp.appbase;

public final class PermissionRequestRunner implements Runnable {
    public final ContentsFragment fragment;
    public final ContentsFragment.OnRequestPermissionsResultHandler handler;
    public final String[] permissions;

    @Override
    public final void run() {
        ContentsFragment.MyLifeCycleObserver myLifeCycleObserver = this.fragment.lifeCycleObserver;
        if (myLifeCycleObserver != null) {
            // The handler is stored before launching so the result dispatcher finds it. A second
            // request made before the result arrives replaces the first handler. Nothing happens
            // when the observer is null.
            myLifeCycleObserver.permissionsResultHandler = this.handler;
            myLifeCycleObserver.permissionLauncher.launch(this.permissions);
        }
    }

    public PermissionRequestRunner(ContentsFragment contentsFragment, String[] permissionNames, ContentsFragment.OnRequestPermissionsResultHandler onRequestPermissionsResultHandler) {
        this.fragment = contentsFragment;
        this.permissions = permissionNames;
        this.handler = onRequestPermissionsResultHandler;
    }
}

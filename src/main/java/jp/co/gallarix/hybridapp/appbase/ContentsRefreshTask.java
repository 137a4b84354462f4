/*
 * Reloads the fragment's initialUrl through loadUrl each time it runs; both index values take the
 * same path, and initialUrl is read when the task runs, not when it is created.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class ContentsRefreshTask implements Runnable {
    public final int index;
    public final ContentsFragment fragment;

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                fragment.loadUrl(fragment.initialUrl);
                return;
            default:
                fragment.loadUrl(fragment.initialUrl);
                return;
        }
    }

    public ContentsRefreshTask(ContentsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}

package jp.co.gallarix.hybridapp.appbase;

public final class ContentsRefreshTask implements Runnable {
    public final int index;
    public final ContentsFragment fragment;

    @Override
    public final void run() {
        // Both branches reload initialUrl, so every index value gives the same result when the
        // task runs.
        switch (this.index) {
            case 0:
                ContentsFragment contentsFragment = this.fragment;
                contentsFragment.loadUrl(contentsFragment.initialUrl);
                return;
            default:
                ContentsFragment contentsFragment2 = this.fragment;
                contentsFragment2.loadUrl(contentsFragment2.initialUrl);
                return;
        }
    }

    public ContentsRefreshTask(ContentsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}

/*
 * Wraps a caller's update callback. On success it passes the news on, stops the contents manager's
 * server and loads url in the activity; on failure it only passes the news on. callback may be
 * null, and then success only reloads the page.
 */
package jp.co.gallarix.hybridapp.appbase;

class UpdatedContentsLoader implements ContentsUpdateCallback {
    public final BaseActivity activity;
    public final ContentsManager contentsManager;
    public final String url;
    public final ContentsUpdateCallback callback;

    public UpdatedContentsLoader(BaseActivity activity, ContentsManager contentsManager, String url, ContentsUpdateCallback callback) {
        this.activity = activity;
        this.contentsManager = contentsManager;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void onUpdateSucceeded() {
        // The caller hears of the success before the page reloads on the new contents.
        if (callback != null) {
            callback.onUpdateSucceeded();
        }
        contentsManager.stopServer();
        activity.loadContentsUrl(url);
    }

    @Override
    public final void onUpdateFailed() {
        if (callback != null) {
            callback.onUpdateFailed();
        }
    }
}

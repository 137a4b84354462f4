/*
 * When a contents update succeeds, stops the contents manager's server and loads the activity's
 * initialUrl again; a failed update is ignored and the current page stays as it is.
 */
package jp.co.gallarix.hybridapp.appbase;

class ExtractedContentsLoader implements ContentsUpdateCallback {
    public final BaseActivity activity;
    public final ContentsManager contentsManager;
    public ExtractedContentsLoader(BaseActivity activity, ContentsManager contentsManager) {
        this.activity = activity;
        this.contentsManager = contentsManager;
    }
    @Override
    public final void onUpdateSucceeded() {
        contentsManager.stopServer();
        activity.loadContentsUrl(activity.initialUrl);
    }
    @Override
    public final void onUpdateFailed() {
    }
}

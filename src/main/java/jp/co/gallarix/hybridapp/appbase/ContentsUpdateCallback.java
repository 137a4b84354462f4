/*
 * Reports an update's outcome, success or failure, with no details passed.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * Told by ContentsManager when an extraction started by beginUpdate has finished.
 */
public interface ContentsUpdateCallback {
    void onUpdateSucceeded();

    void onUpdateFailed();
}

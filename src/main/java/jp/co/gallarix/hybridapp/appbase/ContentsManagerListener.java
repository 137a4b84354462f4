/*
 * A single callback with no arguments, so it carries no new port or path.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * Told by ContentsManager when the contents must be loaded again, for example because the local
 * server now listens on another port.
 */
public interface ContentsManagerListener {
    void onContentsUpdated();
}

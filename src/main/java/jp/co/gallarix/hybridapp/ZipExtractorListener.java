/*
 * ZipExtractor posts these in order: one start, one progress per entry with its position out of
 * total, then one finish.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;

/**
 * Told by ZipExtractor, on the main thread, about an extraction. A result of 0 means done, 1
 * cancelled, any other value an error.
 */
public interface ZipExtractorListener {
    void onUnzipStarted();

    void onUnzipProgress(File source, File destination, int total, int current);

    void onUnzipFinished(int result);
}

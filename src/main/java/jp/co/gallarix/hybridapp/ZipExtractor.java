/*
 * Unpacks a ZIP archive into a directory on a worker thread and reports to a weakly held listener
 * through a Handler on the main looper. open must succeed before extract. extract's thread posts
 * the start, runs extractEntries and posts the result, and each entry posts its progress with a
 * 1-based position. cancel sets a volatile flag that is checked before each entry. The ZipFile
 * from open is closed when extraction ends, so each open serves one extract.
 */
package jp.co.gallarix.hybridapp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a ZIP file into a directory on a worker thread. The listener hears the start, each
 * extracted entry and the result on the main thread: 0 done, 1 cancelled, 2 failed.
 */
public final class ZipExtractor {
    /**
     * Held weakly: while this is null, or once the listener has been collected, events are
     * dropped.
     */
    public WeakReference<ZipExtractorListener> listenerRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File source;
    private ZipFile zipFile;
    private volatile boolean cancelled;

    /**
     * @return false when the file is not a readable ZIP
     */
    public boolean open(File file) {
        try {
            zipFile = new ZipFile(file);
        } catch (IOException e) {
            return false;
        }
        source = file;
        return true;
    }

    public void extract(final File directory) {
        new Thread(() -> {
            // The start event is posted from the worker before extraction begins; posts run in
            // order on the main thread, so start, progress and finish arrive in that order.
            handler.post(() -> {
                ZipExtractorListener listener = listener();
                if (listener != null) {
                    listener.onUnzipStarted();
                }
            });
            final int result = extractEntries(directory);
            handler.post(() -> {
                ZipExtractorListener listener = listener();
                if (listener != null) {
                    listener.onUnzipFinished(result);
                }
            });
        }).start();
    }

    /**
     * Stops the extraction before its next entry; the listener then hears 1.
     */
    public void cancel() {
        cancelled = true;
    }

    private ZipExtractorListener listener() {
        return (listenerRef != null) ? listenerRef.get() : null;
    }

    private int extractEntries(File directory) {
        // Try-with-resources closes zipFile on every outcome, including cancel and failure.
        try (ZipFile zip = zipFile) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return 2;
            }
            // The total counts directory entries too, and so does position, so with 3 entries the
            // last progress reports current 3 of total 3.
            final int total = zip.size();
            int current = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                if (cancelled) {
                    return 1;
                }
                ZipEntry entry = entries.nextElement();
                final File target = new File(directory, entry.getName());
                // A directory entry creates itself, and a file entry creates its parent, since an
                // archive need not list its directories as entries.
                File dir = entry.isDirectory() ? target : target.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return 2;
                }
                if (!entry.isDirectory()) {
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                // Copied to a final local because the posted lambda runs later, after current has
                // moved on.
                final int position = ++current;
                handler.post(() -> {
                    ZipExtractorListener listener = listener();
                    if (listener != null) {
                        listener.onUnzipProgress(source, target, total, position);
                    }
                });
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}

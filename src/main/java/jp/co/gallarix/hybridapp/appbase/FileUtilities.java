/*
 * Copies, lists and deletes files for the contents handling: it extracts the bundled ZIP from
 * assets, copies single files or whole trees, and removes trees. deleteRecursively removes a tree
 * depth-first; deleteDirectory first collects every entry through listFiles, then deletes them in
 * reverse. Every method reports failure by its return value instead of throwing. The recursive
 * methods stop at the first entry that fails, so a copy or deletion can be left half done.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * ファイル操作のユーティリティです。<br>
 */
public final class FileUtilities {
    /**
     * Copies the contents ZIP bundled in the APK's assets to the given file. When the copy fails
     * the file is deleted, so the caller sees no file.
     */
    public static void extractContents(Context context, File file) {
        // try-with-resources closes both streams before the catch block runs, so the delete there
        // acts on a closed file.
        try (InputStream in = context.getAssets().open("contents.zip"); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; only the bytes
            // actually read are written.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
        }
    }

    /**
     * Deletes a file, or with recursive set a directory together with everything under it.
     */
    public static boolean delete(File file, boolean recursive) {
        // A directory with recursive unset goes to File.delete, which fails on a non-empty
        // directory; a plain file ignores recursive.
        return (recursive && file.isDirectory()) ? deleteRecursively(file, true) : file.delete();
    }

    /**
     * Deletes everything under the directory, and the directory itself when includeSelf is set.
     * Stops at the first entry that cannot be deleted and returns false.
     */
    public static boolean deleteRecursively(File directory, boolean includeSelf) {
        // listFiles returns null for a plain file or an unreadable directory, so a file skips the
        // loop and is then deleted itself.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteRecursively(child, true)) {
                    return false;
                }
            }
        }
        // With includeSelf unset the emptied directory is kept and true is returned.
        return !includeSelf || directory.delete();
    }

    /**
     * Copies source to destination and returns destination; null when destination exists and
     * overwrite is not set, or when the copy fails. recursive also creates missing parent
     * directories.
     */
    public static File copyFile(File source, File destination, boolean recursive, boolean overwrite) {
        File parent = destination.getParentFile();
        // E.g. destination exists and overwrite is false: null, and the file is left untouched.
        // Parent missing and recursive set: mkdirs is tried, and a failure gives null. Without
        // recursive, a missing parent makes FileOutputStream throw, which also ends in null.
        if ((destination.exists() && !overwrite) || (recursive && parent != null && !parent.isDirectory() && !parent.mkdirs())) {
            return null;
        }
        // Opening the output truncates an existing destination, so with overwrite set a failed
        // copy can leave it empty or partial.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        return destination;
    }

    /**
     * Copies everything under source into destination, adding each copied entry to copied.
     * Returns false when source is not a directory or an entry fails. recursive also creates
     * missing parents of destination.
     */
    public static boolean copyDirectory(ArrayList copied, File source, File destination, boolean recursive, boolean overwrite) {
        File[] children = source.listFiles();
        // children is null when source is not a readable directory. An existing destination
        // directory is used as it is; otherwise it is created, with mkdirs only when recursive is
        // set.
        if (children == null || !(destination.isDirectory() || (recursive ? destination.mkdirs() : destination.mkdir()))) {
            return false;
        }
        for (File child : children) {
            File target = new File(destination, child.getName());
            // Nested calls pass recursive false because the parent, destination, has just been
            // found or made.
            if (child.isDirectory() ? !copyDirectory(copied, child, target, false, overwrite) : copyFile(child, target, false, overwrite) == null) {
                return false;
            }
            // Only entries copied in full are recorded, and a subdirectory is added after its own
            // contents, so copied lists children before their parents.
            copied.add(target);
        }
        return true;
    }

    /**
     * Deletes the directory with everything under it, deepest entries first, stopping at the first
     * that cannot be deleted. With listDeleted set, returns the entries deleted; otherwise null.
     */
    public static File[] deleteDirectory(File directory, boolean listDeleted) {
        ArrayList<File> entries = new ArrayList<>();
        entries.add(directory);
        listFiles(entries, directory, true);
        ArrayList<File> deleted = new ArrayList<>();
        // entries starts with directory, and each subdirectory comes before its contents, so
        // walking backwards deletes children first; e.g. [d, d/f] deletes d/f, then d. The loop
        // ends at the first failed delete, and every entry before it is kept.
        for (int i = entries.size() - 1; i >= 0 && entries.get(i).delete(); i--) {
            deleted.add(entries.get(i));
        }
        return listDeleted ? deleted.toArray(new File[0]) : null;
    }

    /**
     * Adds the entries of directory to files, each subdirectory followed by its own entries when
     * recursive is set.
     */
    public static void listFiles(ArrayList<File> files, File directory, boolean recursive) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                files.add(child);
                // The subdirectory is added before its children, which the backward walk in
                // deleteDirectory relies on.
                if (recursive && child.isDirectory()) {
                    listFiles(files, child, true);
                }
            }
        }
    }
}

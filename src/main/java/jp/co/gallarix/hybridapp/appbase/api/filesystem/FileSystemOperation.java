/*
 * Performs one file-system request from the API layer; the operation code fixed at construction
 * picks the branch. Each call reads its options from the JSON arguments and turns a path
 * description into a File through FileSystem.resolveFile. Replies go back through the shared
 * FileSystem, either as dispatchEvent with maps from toFileInfo (or lists of them) or as
 * sendErrorCode. As used here, code 1 means bad arguments or an unresolvable path, 1000 a missing
 * target, 1002 a failed operation, 1003 no write permission and 1004 an I/O error.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileSystemOperation implements ApiExecutor.ObjectArgsMethod {
    public final int operation;
    /**
     * Supplies path resolution, file info maps, the Android context and the two reply channels
     * used by every branch.
     */
    public final FileSystem fileSystem;

    /**
     * operation picks the branch in invoke; any value outside 0 to 5 reports storage info.
     */
    public FileSystemOperation(FileSystem fileSystem, int operation) {
        this.operation = operation;
        this.fileSystem = fileSystem;
    }

    // Operations: 0 list, 1 make directory, 2 copy or move, 3 delete, 4 read, 5 write, otherwise storage info.
    @Override
    public final void invoke(
            String invocationID,
            JSONObject args
    ) {
        File file;
        boolean recursive, base64, append;
        switch (operation) {
            case 4:
                try {
                    // Flags default to false when absent; any JSONException while reading options
                    // is reported as code 1.
                    base64 = JSONUtilities.readBooleanOrDefault(args, "base64", Boolean.FALSE).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // A missing path and an existing non-regular-file path, such as a directory, are
                // both reported as 1000.
                if (!file.exists() || !file.isFile()) {
                    fileSystem.sendErrorCode(invocationID, 1000);
                    return;
                }
                try {
                    FileInputStream stream = new FileInputStream(file);
                    // The buffer is sized from available() and filled by one read call.
                    byte[] content = new byte[stream.available()];
                    stream.read(content);
                    stream.close();
                    String responseText;
                    if (base64) {
                        // Base64.DEFAULT breaks long output into lines.
                        responseText = Base64.encodeToString(
                                content, Base64.DEFAULT
                        );
                    } else {
                        // Decodes the bytes with the platform default charset; the write branch
                        // encodes with the same one.
                        responseText = new String(content);
                    }
                    // The reply is the file's info map with the content added under "text".
                    HashMap info = fileSystem.toFileInfo(file);
                    info.put("text", responseText);
                    fileSystem.dispatchEvent(invocationID, info);
                    return;
                } catch (IOException e) {
                    fileSystem.sendErrorCode(invocationID, 1004);
                    return;
                }
            case 1:
                try {
                    recursive = JSONUtilities.readBooleanOrDefault(
                            args, "recursive", Boolean.FALSE
                    ).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // A path that already exists, whether file or directory, is reported as success
                // without creating anything.
                if (!file.exists()) {
                    // mkdirs also creates missing parent directories; mkdir fails when the parent
                    // is missing, and either failure gives 1002.
                    if (recursive) {
                        if (!file.mkdirs()) {
                            fileSystem.sendErrorCode(invocationID, 1002);
                            return;
                        }
                    } else {
                        if (!file.mkdir()) {
                            fileSystem.sendErrorCode(invocationID, 1002);
                            return;
                        }
                    }
                }
                fileSystem.dispatchEvent(invocationID, fileSystem.toFileInfo(file));
                return;
            case 5:
                String text;
                try {
                    text = JSONUtilities.readOptionalString("text", args).get();
                    base64 = JSONUtilities.readBooleanOrDefault(
                            args, "base64", Boolean.FALSE
                    ).get();
                    append = JSONUtilities.readBooleanOrDefault(
                            args, "append", Boolean.FALSE
                    ).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // An existing target must be a regular file (otherwise 1002) and writable
                // (otherwise 1003).
                if (file.exists()) {
                    if (!file.isFile()) {
                        fileSystem.sendErrorCode(invocationID, 1002);
                        return;
                    }
                    if (!file.canWrite()) {
                        fileSystem.sendErrorCode(invocationID, 1003);
                        return;
                    }
                } else {
                    try {
                        // A missing target is created first; a SecurityException maps to 1003 and
                        // an IOException to 1004.
                        file.createNewFile();
                    } catch (SecurityException e) {
                        fileSystem.sendErrorCode(invocationID, 1003);
                        return;
                    } catch (IOException e) {
                        fileSystem.sendErrorCode(invocationID, 1004);
                        return;
                    }
                }
                byte[] bytes;
                // Base64.DEFAULT decoding skips line breaks, so text returned by the read branch
                // with base64 set can be written back; malformed input gives code 1.
                if (base64) {
                    try {
                        bytes = Base64.decode(
                                text, Base64.DEFAULT
                        );
                    } catch (IllegalArgumentException e) {
                        fileSystem.sendErrorCode(invocationID, 1);
                        return;
                    }
                } else {
                    bytes = text.getBytes();
                }
                // append opens the stream at the end of the file, otherwise the file is truncated;
                // try-with-resources closes the stream even when the write fails.
                try (FileOutputStream stream = new FileOutputStream(file, append)) {
                    stream.write(bytes);
                    stream.flush();
                } catch (IOException e) {
                    fileSystem.sendErrorCode(invocationID, 1004);
                    return;
                }
                fileSystem.dispatchEvent(invocationID, fileSystem.toFileInfo(file));
                return;
            case 3:
                try {
                    recursive = JSONUtilities.readBooleanOrDefault(
                            args, "recursive", Boolean.FALSE
                    ).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                if (!file.exists()) {
                    fileSystem.sendErrorCode(invocationID, 1000);
                    return;
                }
                // A regular file is deleted directly, and the reply is a single info map rather
                // than a list.
                if (file.isFile()) {
                    if (file.delete()) {
                        fileSystem.dispatchEvent(invocationID, fileSystem.toFileInfo(file));
                        return;
                    } else {
                        fileSystem.sendErrorCode(invocationID, 1002);
                        return;
                    }
                }
                if (file.isDirectory()) {
                    // Recursive deletion replies with a list holding the info of each File in the
                    // returned array; a null result still sends an empty list, not an error.
                    if (recursive) {
                        ArrayList fileProps = new ArrayList();
                        File[] deletedFiles = FileUtilities.deleteDirectory(file, true);
                        if (deletedFiles != null) {
                            for (File f : deletedFiles) {
                                fileProps.add(fileSystem.toFileInfo(f));
                            }
                        }
                        fileSystem.dispatchEvent(invocationID, fileProps);
                        return;
                    } else {
                        // Without recursive, java.io.File.delete only removes a directory that is
                        // empty, so a non-empty one gives 1002.
                        if (file.delete()) {
                            fileSystem.dispatchEvent(invocationID, fileSystem.toFileInfo(file));
                        } else {
                            fileSystem.sendErrorCode(invocationID, 1002);
                        }
                        return;
                    }
                } else {
                    // Reached when the path exists but is neither a regular file nor a directory.
                    fileSystem.sendErrorCode(invocationID, 1002);
                    return;
                }
            case 2: {
                JSONObject destination;
                JSONObject source;
                boolean overwrite;
                boolean removeSource;
                try {
                    // source and destination are nested JSON objects, each resolved the same way
                    // as a top-level args object; a JSONException or NoSuchElementException while
                    // reading options gives code 1.
                    source = JSONUtilities.readJsonObjectOption("source", args).get();
                    destination = JSONUtilities.readJsonObjectOption("destination", args).get();
                    recursive = JSONUtilities.readBooleanOrDefault(
                            args, "recursive", Boolean.FALSE
                    ).get();
                    overwrite = JSONUtilities.readBooleanOrDefault(
                            args, "overwrite", Boolean.FALSE
                    ).get();
                    removeSource = JSONUtilities.readBooleanOrDefault(
                            args, "removeSource", Boolean.FALSE
                    ).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                File sourceFile = fileSystem.resolveFile(source);
                File destinationFile = fileSystem.resolveFile(destination);
                if (sourceFile == null || destinationFile == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // Copying a directory onto an existing regular file is rejected before anything is
                // copied.
                if (sourceFile.isDirectory() && destinationFile.isFile()) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // A regular-file source is copied with copyFile. A null result gives 1002, and the
                // source is deleted only after a copy returned a file.
                if (sourceFile.isFile()) {
                    File resultFile =
                            FileUtilities.copyFile(sourceFile, destinationFile, recursive, overwrite)
                    ;
                    if (resultFile == null) {
                        fileSystem.sendErrorCode(invocationID, 1002);
                        return;
                    }
                    if (removeSource) {
                        sourceFile.delete();
                    }
                    fileSystem.dispatchEvent(invocationID, fileSystem.toFileInfo(resultFile));
                    return;
                }
                // Any source that is not a regular file, including a missing path, goes to
                // copyDirectory, which collects the copied Files into fileList; a false result
                // gives 1002.
                File[] files = null;
                ArrayList fileList = new ArrayList();
                if (FileUtilities.copyDirectory(fileList, sourceFile, destinationFile, recursive, overwrite)) {
                    files = new File[fileList.size()];
                    fileList.toArray(files);
                }
                if (files == null) {
                    fileSystem.sendErrorCode(invocationID, 1002);
                    return;
                }
                ArrayList fileProps = new ArrayList();
                for (File f : files) {
                    fileProps.add(fileSystem.toFileInfo(f));
                }
                // The source is removed only after a successful copy and after the info list has
                // been built.
                if (removeSource) {
                    FileUtilities.deleteDirectory(sourceFile, false);
                }
                fileSystem.dispatchEvent(invocationID, fileProps);
                return;
            }
            case 0:
                try {
                    recursive = JSONUtilities.readBooleanOrDefault(args, "recursive", Boolean.FALSE).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                if (!file.exists()) {
                    fileSystem.sendErrorCode(invocationID, 1000);
                    return;
                }
                // The reply is always a list: one entry for a regular file, or every File that
                // listFiles collected for a directory, descending only when recursive is set.
                ArrayList fileStats = new ArrayList();
                if (file.isDirectory()) {
                    ArrayList<File> fileList = new ArrayList<>();
                    FileUtilities.listFiles(fileList, file, recursive);
                    for (File f : fileList.toArray(new File[fileList.size()])) {
                        fileStats.add(fileSystem.toFileInfo(f));
                    }
                } else {
                    fileStats.add(fileSystem.toFileInfo(file));
                }
                fileSystem.dispatchEvent(invocationID, fileStats);
                return;
            default:
                String root;
                try {
                    // root must be one of "external-cache", "contents", "cache" or "files"; a
                    // missing or unknown value leaves localRoot null and gives code 1.
                    root = JSONUtilities.readOptionalString("root", args).get();
                } catch (JSONException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                ContentsManager.LocalDirectoryRoot localRoot = null;
                if (root != null) {
                    switch (root) {
                        case "external-cache":
                            localRoot = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
                            break;
                        case "contents":
                            localRoot = ContentsManager.LocalDirectoryRoot.CONTENTS;
                            break;
                        case "cache":
                            localRoot = ContentsManager.LocalDirectoryRoot.CACHE;
                            break;
                        case "files":
                            localRoot = ContentsManager.LocalDirectoryRoot.FILES;
                            break;
                    }
                }
                if (localRoot == null) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
                // Resolves "/" under the chosen root through the ContentsManager singleton; a null
                // result gives 1002.
                File rootFile =
                        ContentsManager.getInstance().resolveLocalPath(
                                fileSystem.context, "/", localRoot
                );
                if (rootFile == null) {
                    fileSystem.sendErrorCode(invocationID, 1002);
                    return;
                }
                try {
                    StatFs stat = new StatFs(rootFile.getAbsolutePath());

                    // Sizes are block size times block count in long arithmetic; for example,
                    // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, which would
                    // overflow an int.
                    long totalSize =
                            stat.getBlockSizeLong() *
                            stat.getBlockCountLong();
                    // freeBytes counts only the blocks that StatFs reports as available to
                    // applications, which can be fewer than all free blocks.
                    long freeSize =
                            stat.getBlockSizeLong() *
                            stat.getAvailableBlocksLong();
                    HashMap fileProps = new HashMap();
                    fileProps.put("root", root);
                    fileProps.put("totalBytes", totalSize);
                    fileProps.put("freeBytes", freeSize);
                    fileSystem.dispatchEvent(invocationID, fileProps);
                    return;
                } catch (IllegalArgumentException e) {
                    fileSystem.sendErrorCode(invocationID, 1);
                    return;
                }
        }
    }
}

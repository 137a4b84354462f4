/*
 * Exposes local file operations to the bridge. The constructor registers seven object-argument
 * methods, each backed by a FileSystemOperation that carries its own operation number, and those
 * operations rely on the two helpers here. One helper turns a JSON path description into a File
 * and the other turns a File into a result map. Both go through the ContentsManager singleton, so
 * resolved and reported paths share its notion of roots and contents-relative paths.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;


import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカルファイルシステムへのアクセスを提供するAPI実装クラスです。
 */
public final class FileSystem extends ApiExecutor
{
    public FileSystem(@NonNull final Context context)
    {
        super(context);
        this.registerObjectArgsMethod("getFiles", new FileSystemOperation(this, 0));
        this.registerObjectArgsMethod("createDirectory", new FileSystemOperation(this, 1));
        this.registerObjectArgsMethod("copyFile", new FileSystemOperation(this, 2));
        this.registerObjectArgsMethod("removeFile", new FileSystemOperation(this, 3));
        this.registerObjectArgsMethod("readFile", new FileSystemOperation(this, 4));
        this.registerObjectArgsMethod("writeFile", new FileSystemOperation(this, 5));
        this.registerObjectArgsMethod("getStatistics", new FileSystemOperation(this, 6));
    }

    /**
     * ローカルパス情報より有効なFileオブジェクトを解決します。
     * @param info ローカルパス情報
     * @return Fileオブジェクト
     */
    @Nullable
    public final File resolveFile(@NonNull final JSONObject info)
    {
        ContentsManager.LocalDirectoryRoot root = null;
        final String rootName;
        final String path;
        try {
            rootName = JSONUtilities.readOptionalString("root", info).orNull();
            // "root" is optional but "path" must be present: get() on an absent value throws
            // NoSuchElementException, so a missing path makes the method return null before any
            // root is looked at.
            path = JSONUtilities.readOptionalString("path", info).get();
        } catch (JSONException | NoSuchElementException e) {
            // 取得できない場合はnullを返却
            return null;
        }
        if (null != rootName) {
            // Matching is exact and case-sensitive, so a name such as "Cache" leaves root null,
            // the same as omitting it, and resolveLocalPath then decides what a null root means.
            switch (rootName) {
                case "contents":
                    root = ContentsManager.LocalDirectoryRoot.CONTENTS;
                    break;
                case "files":
                    root = ContentsManager.LocalDirectoryRoot.FILES;
                    break;
                case "cache":
                    root = ContentsManager.LocalDirectoryRoot.CACHE;
                    break;
                case "external-cache":
                    root = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
                    break;
            }
        }
        return ContentsManager.getInstance().resolveLocalPath(this.context, path, root);
    }

    /**
     * @param file Fileオブジェクト
     * @return 指定されたファイルの状態をHashMapに変換します。
     */
    @NonNull
    public final HashMap toFileInfo(@NonNull final File file)
    {
        final HashMap info = new HashMap();
        // When no contents-relative path is produced for file, the map is returned empty, with no
        // "exists" key.
        final File relativePath = ContentsManager.getInstance().toContentsRelativePath(this.context, file);
        if (null != relativePath) {
            // path is the contents-relative path given as a file URI, while name is taken from the
            // resolved file itself.
            info.put("path", Uri.fromFile(relativePath).toString());
            info.put("name", file.getName());
            info.put("exists", file.exists());
            // isFile and isDirectory are added only when the file exists, and size only for a
            // regular file, in bytes from File.length().
            if (file.exists()) {
                info.put("isFile", file.isFile());
                if (file.isFile()) {
                    info.put("size", file.length());
                }
                info.put("isDirectory", file.isDirectory());
            }
        }
        return info;
    }
}

package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

public final class DirectoryNameFilter implements FilenameFilter {
    public final int index;
    public final Object value;

    @Override
    public final boolean accept(File file, String str) {
        // This filter returns false only for a directory whose name equals value (index 0) or
        // currentDigest (index 1). The digest is read on every call.
        switch (this.index) {
            case 0:
                return !file.isDirectory() || !str.equals((String) this.value);
            default:
                String digest = ((ContentsManager) this.value).currentDigest;
                return !file.isDirectory() || !str.equals(digest);
        }
    }

    public DirectoryNameFilter(int i, Object obj) {
        this.index = i;
        this.value = obj;
    }
}

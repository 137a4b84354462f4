package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

public final class DirectoryNameFilter implements FilenameFilter {
    public final int index;
    public final Object value;

    @Override
    public final boolean accept(File dir, String name) {
        // This filter returns false for an entry whose name equals value (index 0) or
        // currentDigest (index 1): dir, the listed folder, is a directory. The digest is read on
        // every call.
        switch (this.index) {
            case 0:
                return !dir.isDirectory() || !name.equals((String) this.value);
            default:
                String digest = ((ContentsManager) this.value).currentDigest;
                return !dir.isDirectory() || !name.equals(digest);
        }
    }

    public DirectoryNameFilter(int index, Object value) {
        this.index = index;
        this.value = value;
    }
}

/*
 * Base for building Typefaces. Subclasses supply creation from a FontInfo and from a FontFile
 * family, and the list-with-fallback variant throws unless a subclass overrides it. Shared helpers
 * pick the best match among FontFiles for Typeface style bits, and load a Typeface by copying a
 * stream or resource into a temporary file, letting Typeface read that path, then deleting the
 * file.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import fontfile.FontFile;
import fontinfo.FontInfo;
import function.IndexedFunction;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public abstract class FontProvider {
    public abstract Typeface createFromFontInfo(Context context, FontInfo fontInfo, Resources resources, int style);
    public Typeface createFromFontInfoWithFallback(Context context, List fonts, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }
    public abstract Typeface createFromFontFamily(Context context, FontFile[] fonts, int style);

    public FontProvider() {
        new ConcurrentHashMap();
    }

    // Picks the font closest in weight; an italic mismatch only breaks ties.
    public FontFile findBestFont(FontFile[] fonts, int style) {
        new IndexedFunction(8);
        FontFile bestFont = null;
        int minDiff = Integer.MAX_VALUE;
        // Style bit 1 selects a target weight of 700 (bold) instead of 400, and bit 2 asks for
        // italic.
        int intOfStyle = (style & 1) == 0 ? 400 : 700;
        boolean isItalic = (style & 2) != 0;
        for (FontFile font: fonts) {
            // For example, with style 1 a 700-weight italic font scores 0 * 2 + 1 = 1 and a
            // 600-weight upright font scores 100 * 2 = 200, so the italic one wins.
            int diff =
                Math.abs(font.weight - intOfStyle) * 2 +
                (font.italic == isItalic ? 0 : 1)
            ;
            // The comparison is strict, so among equal scores the earliest font is kept; an empty
            // array returns null.
            if (bestFont == null || minDiff > diff) {
                minDiff = diff;
                bestFont = font;
            }
        }
        return bestFont;
    }

    public Typeface createFromStream(Context context, InputStream inputStream) {
        File file = FontFileUtils.getTempFile(context);
        if (file == null) {
            return null;
        }
        // The return value is computed before finally runs, so the Typeface is already loaded when
        // the temporary file is deleted.
        try {
            if (FontFileUtils.copyStreamToFile(file, inputStream)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            // Deletes the temporary file on every exit path: success, copy failure and exception.
            file.delete();
        }
    }

    public Typeface createFromResources(Context context, Resources resources, int resourceId, String keyName, int style) {
        File file = FontFileUtils.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            // Same flow as createFromStream, but the file content comes from the resource with
            // this id.
            if (FontFileUtils.copyResourceToFile(file, resources, resourceId)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            file.delete();
        }
    }
}

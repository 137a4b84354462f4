/*
 * Holds one toolbar's parsed settings as plain public fields, filled by
 * ContentsWebViewOption.Builder.toolBar and carried inside a parcel by Java serialization, so
 * every field type must stay Serializable.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.Serializable;

/**
 * A toolbar of the in-app web view screen (ContentsFragment.createToolBar): a title that follows
 * the page title when textSize is positive, and buttons.
 */
public final class ContentsWebViewToolBar implements Serializable {
    /** Ordinal 0 keeps the text view's default. */
    public enum Ellipsize {
        NONE, START, END, MIDDLE,
    }

    public float textSize;
    public int textColor;
    public int[] backgroundColors;
    public Ellipsize ellipsize;
    public int maxLines;
    public ContentsWebViewOption.ToolBarButtonAlignment buttonAlignment;
    public ContentsWebViewToolBarButton[] buttons;
}

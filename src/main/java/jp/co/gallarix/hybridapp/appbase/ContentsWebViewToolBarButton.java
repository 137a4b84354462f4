/*
 * Holds one toolbar button's parsed settings as public fields, filled by
 * ContentsWebViewOption.Builder.toolBar, which drops any button whose type is unknown; being
 * Serializable, it travels inside the option's parcel.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.Serializable;

/**
 * A toolbar button: its action, its images (paths in the contents), its size in dp (0 takes the
 * images' size) and the URL patterns under which it is enabled (null: always).
 */
public final class ContentsWebViewToolBarButton implements Serializable {
    /** ContentsFragment.WebViewToolBarButton acts by ordinal, so the order is fixed. */
    public enum Type {
        CLOSE, BACK, FORWARD, RELOAD, SHARE,
    }

    public Type type;
    public String imageNormal;
    public String imagePressed;
    public String imageDisabled;
    public float width;
    public float height;
    public String[] enabledUrlPatterns;
}

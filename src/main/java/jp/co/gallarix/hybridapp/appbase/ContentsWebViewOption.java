/*
 * Turns the toolbar part of a launcher call's JSON arguments into two toolbar descriptions and
 * carries them between screens as a Parcelable. Builder.build hands each toolbar object to
 * toolBar, which fills a ContentsWebViewToolBar and its buttons. toolBar relies on color and value
 * to fall back to defaults instead of throwing on bad input. writeToParcel and CREATOR write and
 * read the two toolbars as Serializable objects, top first, so both sides must keep that order.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Options of the in-app web view screen (launcher API openWebView): its top and bottom toolbars.
 * Travels in the intent and the fragment arguments as a Parcelable.
 */
public final class ContentsWebViewOption implements Parcelable {
    /** ContentsFragment.createToolBar chains ordinals 1, 3 and 4, so the order is fixed. */
    public enum ToolBarButtonAlignment {
        LEFT, CENTER, RIGHT, SPACE_BETWEEN, SPACE_EVENLY,
    }

    /**
     * Null when the arguments carry no such object; a null toolbar goes through the parcel as null
     * too.
     */
    public ContentsWebViewToolBar topToolBar;
    public ContentsWebViewToolBar bottomToolBar;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the toolbars back in this same order, so swapping either side
        // would put the bottom toolbar on top.
        dest.writeSerializable(topToolBar);
        dest.writeSerializable(bottomToolBar);
    }

    public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
        @Override
        public ContentsWebViewOption createFromParcel(Parcel source) {
            ContentsWebViewOption option = new ContentsWebViewOption();
            option.topToolBar = (ContentsWebViewToolBar) source.readSerializable();
            option.bottomToolBar = (ContentsWebViewToolBar) source.readSerializable();
            return option;
        }

        @Override
        public ContentsWebViewOption[] newArray(int size) {
            return new ContentsWebViewOption[size];
        }
    };

    /**
     * Reads "topToolBar" and "bottomToolBar" from the launcher call's arguments: textSize,
     * textColor and backgroundColors ("#RRGGBB"), ellipsize ("none", "start", "end", "middle"),
     * maxLines, buttonAlignment ("left", "center", "right", "space_between", "space_evenly") and
     * buttons: type ("close", "back", "forward", "reload", "share"), imageNormal, imagePressed,
     * imageDisabled, width, height, enabledUrlPatterns. Unknown values take the defaults; a button
     * of unknown type is left out.
     */
    public static final class Builder {
        public ContentsWebViewOption build(Context context, JSONObject args) {
            ContentsWebViewOption option = new ContentsWebViewOption();
            option.topToolBar = toolBar(args.optJSONObject("topToolBar"));
            option.bottomToolBar = toolBar(args.optJSONObject("bottomToolBar"));
            return option;
        }

        static ContentsWebViewToolBar toolBar(JSONObject json) {
            // An absent toolbar object yields null rather than a toolbar filled with default
            // values.
            if (null == json) return null;
            ContentsWebViewToolBar toolBar = new ContentsWebViewToolBar();
            toolBar.textSize = (float) json.optDouble("textSize", 0);
            toolBar.textColor = color(json.optString("textColor"), Color.BLACK);
            JSONArray colors = json.optJSONArray("backgroundColors");
            // A missing array gives a zero-length array, so the loop below never touches the null
            // colors; e.g. ["#FF0000", "bad"] gives the parsed color, then TRANSPARENT.
            toolBar.backgroundColors = new int[null == colors ? 0 : colors.length()];
            for (int i = 0; i < toolBar.backgroundColors.length; ++i) {
                toolBar.backgroundColors[i] = color(colors.optString(i), Color.TRANSPARENT);
            }
            // optString gives "" for a missing key, and value maps that to NONE; "End" is
            // upper-cased and becomes END.
            toolBar.ellipsize = value(ContentsWebViewToolBar.Ellipsize.class, json.optString("ellipsize"), ContentsWebViewToolBar.Ellipsize.NONE);
            // 0 when the key is absent.
            toolBar.maxLines = json.optInt("maxLines");
            // A missing or unknown alignment gives RIGHT.
            toolBar.buttonAlignment = value(ToolBarButtonAlignment.class, json.optString("buttonAlignment"), ToolBarButtonAlignment.RIGHT);
            ArrayList<ContentsWebViewToolBarButton> buttons = new ArrayList<>();
            JSONArray items = json.optJSONArray("buttons");
            // The null test in the loop condition makes a missing buttons array give an empty
            // buttons array, never null.
            for (int i = 0; null != items && i < items.length(); ++i) {
                JSONObject item = items.optJSONObject(i);
                ContentsWebViewToolBarButton button = new ContentsWebViewToolBarButton();
                // An entry that is not an object gets "" as its type, so value returns null and
                // the next line skips it along with unknown types; past that line item is
                // therefore non-null.
                button.type = value(ContentsWebViewToolBarButton.Type.class, null == item ? "" : item.optString("type"), null);
                if (null == button.type) continue;
                button.imageNormal = item.optString("imageNormal", null);
                button.imagePressed = item.optString("imagePressed", null);
                button.imageDisabled = item.optString("imageDisabled", null);
                button.width = (float) item.optDouble("width", 0);
                button.height = (float) item.optDouble("height", 0);
                // Left null when the key is absent.
                JSONArray patterns = item.optJSONArray("enabledUrlPatterns");
                if (null != patterns) {
                    button.enabledUrlPatterns = new String[patterns.length()];
                    for (int j = 0; j < patterns.length(); ++j) {
                        button.enabledUrlPatterns[j] = patterns.optString(j);
                    }
                }
                buttons.add(button);
            }
            // Buttons keep the order of the JSON array, minus the skipped entries.
            toolBar.buttons = buttons.toArray(new ContentsWebViewToolBarButton[0]);
            return toolBar;
        }

        /**
         * Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a color name; anything it rejects gives
         * defaultColor.
         */
        static int color(String value, int defaultColor) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // unknown name, bad digits or an empty string
                return defaultColor;
            }
        }

        static <E extends Enum<E>> E value(Class<E> type, String name, E defaultValue) {
            try {
                // Upper-casing with Locale.US makes "space_between" match SPACE_BETWEEN whatever
                // the device locale is. Callers pass optString results here, so name is never
                // null.
                return Enum.valueOf(type, name.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }
    }
}

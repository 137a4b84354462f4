/*
 * Parses the contents configuration JSON into public final fields, lists and maps, all filled once
 * in the constructor and read by other code such as ContentsWebViewClient. Every key is read with
 * the opt methods, so a missing or wrongly typed value gives a default instead of an exception.
 * objects drops array items that are not JSON objects. Regex fields go through compile, and bar
 * colors go through ContentsWebViewOption.Builder.color.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * コンテンツのコンフィグ (contents.config.json) です。<br>
 * Every field is optional. Rules whose pattern does not compile are skipped, and a back key rule
 * keeps a null pattern. The bar rules are keyed by their URL pattern, in the file's order.
 */
public final class ContentsConfig {
    public enum StatusBarStyle {
        LIGHT,
        DARK
    }

    public enum NavigationBarStyle {
        LIGHT,
        DARK
    }

    public static final class UrlRedirectRule {
        public String from;
        public String to;
    }

    /**
     * Only rules whose pattern compiled are kept in urlModifierRules.
     */
    public static final class UrlModifierRule {
        public Pattern pattern;
        public String replacement;
    }

    public static final class BackKeyRule {
        public Pattern urlPattern;
        public boolean enable;
    }

    public static final class StatusBarRule {
        public boolean hideBar;
        public int backgroundColor;
        public boolean contentInsets;
        /**
         * Stays DARK unless the JSON style is exactly "light".
         */
        public StatusBarStyle statusBarStyle = StatusBarStyle.DARK;

        /**
         * The color comes from the bar rule's backgroundColor, parsed by color below.
         */
        public StatusBarRule(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    public static final class NavigationBarRule {
        public boolean hideBar;
        public int backgroundColor;
        public boolean contentInsets;
        public NavigationBarStyle navigationBarStyle = NavigationBarStyle.DARK;

        public NavigationBarRule(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Settings a finished page gets (ContentsWebViewClient): text zoom (null keeps it), requested
     * orientation ("portrait" / "landscape" sensor-based, anything else unspecified) and
     * keep-screen-on.
     */
    public static final class PageRule {
        public Pattern urlPattern;
        public Integer textZoom;
        /**
         * Holds an ActivityInfo SCREEN_ORIENTATION constant, not the JSON string.
         */
        public int orientation;
        public boolean keepScreenOn;
    }

    public static final class NotificationChannel {
        public String id;
        public String name;
    }

    public final String rootDirectory;
    public final String startPath;
    public final String userAgent;
    public final boolean replaceUserAgent;
    public final boolean autoplayVideo;
    public final boolean autoplayAudio;
    public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();
    public final ArrayList<String> serverPaths = new ArrayList<>();
    public final ArrayList<UrlModifierRule> urlModifierRules = new ArrayList<>();
    public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();
    public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();
    public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();
    public final ArrayList<NotificationChannel> notificationChannels = new ArrayList<>();
    public final ArrayList<PageRule> pageRules = new ArrayList<>();

    public ContentsConfig(Context context, JSONObject json) {
        // rootDirectory defaults to an empty string, startPath to "/index.html", and userAgent to
        // null when the key is absent.
        rootDirectory = json.optString("rootDirectory", "");
        startPath = json.optString("startPath", "/index.html");
        userAgent = json.optString("userAgent", null);
        // A missing boolean key reads as false.
        replaceUserAgent = json.optBoolean("replaceUserAgent");
        autoplayVideo = json.optBoolean("autoplayVideo");
        autoplayAudio = json.optBoolean("autoplayAudio");
        for (JSONObject o : objects(json.optJSONArray("urlRedirectRules"))) {
            UrlRedirectRule rule = new UrlRedirectRule();
            // A missing from or to reads as an empty string, because optString defaults to it.
            rule.from = o.optString("from");
            rule.to = o.optString("to");
            urlRedirectRules.add(rule);
        }
        JSONArray paths = json.optJSONArray("serverPaths");
        // Items are taken as strings, so a number 5 becomes "5".
        for (int i = 0; (paths != null) && (i < paths.length()); ++i) {
            serverPaths.add(paths.optString(i));
        }
        for (JSONObject o : objects(json.optJSONArray("urlModifierRules"))) {
            UrlModifierRule rule = new UrlModifierRule();
            rule.pattern = compile(o.optString("pattern"));
            rule.replacement = o.optString("replacement");
            // A missing pattern compiles as the empty regex, which finds a match in every URL;
            // only a pattern that fails to compile drops the rule.
            if (rule.pattern != null) {
                urlModifierRules.add(rule);
            }
        }
        JSONObject bars = json.optJSONObject("statusBarRules");
        // The iterator is null when the section is absent, which skips the loop.
        for (Iterator<String> keys = (bars != null) ? bars.keys() : null; (keys != null) && keys.hasNext(); ) {
            String key = keys.next();
            // A key whose value is not an object is skipped.
            JSONObject o = bars.optJSONObject(key);
            if (o != null) {
                StatusBarRule rule = new StatusBarRule(color(o));
                rule.hideBar = o.optBoolean("hideBar");
                rule.contentInsets = o.optBoolean("contentInsets");
                // Any style but exactly "light", such as "Light" or a missing style, gives DARK.
                rule.statusBarStyle = "light".equals(o.optString("style")) ? StatusBarStyle.LIGHT : StatusBarStyle.DARK;
                statusBarRules.put(key, rule);
            }
        }
        bars = json.optJSONObject("navigationBarRules");
        for (Iterator<String> keys = (bars != null) ? bars.keys() : null; (keys != null) && keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = bars.optJSONObject(key);
            if (o != null) {
                NavigationBarRule rule = new NavigationBarRule(color(o));
                rule.hideBar = o.optBoolean("hideBar");
                rule.contentInsets = o.optBoolean("contentInsets");
                rule.navigationBarStyle = "light".equals(o.optString("style")) ? NavigationBarStyle.LIGHT : NavigationBarStyle.DARK;
                navigationBarRules.put(key, rule);
            }
        }
        // Unlike modifier and page rules, a rule whose pattern fails to compile is still added, so
        // readers of backKeyRules must allow a null urlPattern.
        for (JSONObject o : objects(json.optJSONArray("backKeyRules"))) {
            BackKeyRule rule = new BackKeyRule();
            rule.urlPattern = compile(o.optString("urlPattern"));
            rule.enable = o.optBoolean("enable");
            backKeyRules.add(rule);
        }
        for (JSONObject o : objects(json.optJSONArray("pageRules"))) {
            PageRule rule = new PageRule();
            rule.urlPattern = compile(o.optString("urlPattern"));
            // has tells an absent key from 0; a value that is present but not numeric, such as
            // "big", reads as 0.
            rule.textZoom = o.has("textZoom") ? o.optInt("textZoom") : null;
            String orientation = o.optString("orientation");
            // Only exactly "portrait" or "landscape" pick a sensor-based orientation; anything
            // else, including a missing value, gives UNSPECIFIED.
            rule.orientation = "portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : "landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            rule.keepScreenOn = o.optBoolean("keepScreenOn");
            // Only compiled patterns are kept, which is why ContentsWebViewClient calls matcher
            // without a null check.
            if (rule.urlPattern != null) {
                pageRules.add(rule);
            }
        }
        for (JSONObject o : objects(json.optJSONArray("notificationChannels"))) {
            NotificationChannel channel = new NotificationChannel();
            channel.id = o.optString("id");
            // The name falls back to the id, and the id falls back to an empty string.
            channel.name = o.optString("name", channel.id);
            notificationChannels.add(channel);
        }
    }

    /**
     * A null array gives an empty list, so a missing section makes its loop run zero times.
     */
    private static ArrayList<JSONObject> objects(JSONArray array) {
        ArrayList<JSONObject> objects = new ArrayList<>();
        for (int i = 0; (array != null) && (i < array.length()); ++i) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                objects.add(o);
            }
        }
        return objects;
    }

    /**
     * Returns null on a syntax error, which callers use to drop or keep a rule.
     */
    private static Pattern compile(String regex) {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    /**
     * backgroundColor, "#RRGGBB" or "#AARRGGBB"; transparent when missing or invalid.
     */
    private static int color(JSONObject o) {
        // A missing or unparsable value falls back to Color.TRANSPARENT.
        return ContentsWebViewOption.Builder.color(o.optString("backgroundColor"), Color.TRANSPARENT);
    }
}

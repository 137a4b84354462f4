/*
 * Moves values between org.json types and Java or Android types. The read methods pull one key out
 * of a JSONObject as an Option and accept several boxed number types for one field. Variants that
 * check has first return an empty option or a supplied default for a missing key, while the plain
 * ones let a missing key throw. parseLiteral turns loose text into a typed value, toBundle builds
 * an Android Bundle, toMap and toList unwrap nested JSON into Java collections, and toJsonString
 * goes the other way.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtilities {
    /**
     * One shared instance; SimpleDateFormat keeps mutable state, so threads must not use it at the
     * same time.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * JSONObject.get throws for a missing key, and a JSON null arrives as JSONObject.NULL, so both
     * fail like a wrong type; the string "true" is rejected too.
     */
    public static Option readBooleanOption(String key, JSONObject jsonObject) throws JSONException {
        Object value = jsonObject.get(key);
        if (value instanceof Boolean) {
            return OptionUtils.of(value);
        }
        throw new JSONException("invalid value.");
    }

    /**
     * Long and Double values are narrowed to int: 3.9 becomes 3, 1e10 saturates to 2147483647, and
     * the Long 4294967297 wraps to 1.
     */
    public static Option readIntOption(String key, JSONObject jsonObject) throws JSONException {
        Object value = jsonObject.get(key);
        if (value instanceof Integer) {
            return OptionUtils.of(value);
        }
        if (value instanceof Long) {
            return OptionUtils.ofNullable(Integer.valueOf(((Long) value).intValue()));
        }
        if (value instanceof Double) {
            return OptionUtils.ofNullable(Integer.valueOf(((Double) value).intValue()));
        }
        throw new JSONException("invalid value.");
    }

    /**
     * No coercion: a number under the key throws instead of becoming its text.
     */
    public static Option readStringOption(String key, JSONObject jsonObject) throws JSONException {
        Object value = jsonObject.get(key);
        if (value instanceof String) {
            return OptionUtils.of(value);
        }
        throw new JSONException("invalid value.");
    }

    // Parses a boolean, integer, decimal, quoted string, JSON object or JSON array literal.
    public static Object parseLiteral(String literal) {
        // Forms are tried in the order boolean, integer, decimal, quoted string, object, array;
        // text that fits none of them, such as null, returns null.
        Pattern booleanPattern = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        Pattern integerPattern = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        Pattern decimalPattern = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:e[+\\-]\\d+)?)\\s*$");
        Pattern stringPattern = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
        // (?i) makes the match case-insensitive and Boolean.valueOf ignores case, so " TRUE "
        // gives Boolean.TRUE.
        if (booleanPattern.matcher(literal).matches()) {
            return Boolean.valueOf(literal.trim());
        }
        Matcher integerMatcher = integerPattern.matcher(literal);
        if (integerMatcher.matches() && integerMatcher.groupCount() > 0) {
            String group = integerMatcher.group(1);
            if (group == null) {
                return null;
            }
            try {
                // Long.parseLong accepts a leading plus, so "+42" gives 42L; a value too big for a
                // long, such as 99999999999999999999, throws here and is read as the Double 1.0E20
                // below.
                return Long.parseLong(group);
            } catch (NumberFormatException ignored) {
                // not a long, try the decimal form below
            }
        }
        // The exponent needs a lowercase e and an explicit sign: "-1.5e+3" gives -1500.0, while
        // "1e5" and "1E+5" fit no form and end as null. Text that fits the pattern but is no
        // number, such as "." or blank text, makes parseDouble throw and falls through.
        Matcher decimalMatcher = decimalPattern.matcher(literal);
        if (decimalMatcher.matches() && decimalMatcher.groupCount() > 0) {
            String group = decimalMatcher.group(1);
            if (group == null) {
                return null;
            }
            try {
                return Double.parseDouble(group);
            } catch (NumberFormatException ignored) {
                // not a number, try the remaining forms below
            }
        }
        Matcher stringMatcher = stringPattern.matcher(literal);
        if (stringMatcher.matches() && stringMatcher.groupCount() > 0) {
            String group = stringMatcher.group(1);
            if (group == null) {
                return null;
            }
            // Only \" and \\ are unescaped, so a sequence such as \n stays as two characters; the
            // literal "a\"b" gives a"b.
            return group.replace("\\\"", "\"").replace("\\\\", "\\");
        }
        // Objects are tried before arrays; text that neither constructor accepts yields null.
        try {
            return new JSONObject(literal);
        } catch (JSONException notObject) {
            try {
                return new JSONArray(literal);
            } catch (JSONException notArray) {
                return null;
            }
        }
    }

    /**
     * An absent key gives the empty option; a present non-Boolean value throws.
     */
    public static Option readIncludeDiskFiles(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("includeDiskFiles")) {
            return readBooleanOption("includeDiskFiles", jsonObject);
        }
        return EmptyOption.INSTANCE;
    }

    /**
     * The default is wrapped directly in PresentOption, so a null default still gives a present
     * option holding null.
     */
    public static Option<Boolean> readBooleanOrDefault(JSONObject jsonObject, String key, Boolean defaultValue) throws JSONException {
        return jsonObject.has(key) ? readBooleanOption(key, jsonObject) : new PresentOption<>(defaultValue);
    }

    /**
     * Integer and Long values widen to double, so 5 gives 5.0; a Long above 2^53 may lose its
     * lowest digits.
     */
    public static Option<Double> readDoubleOrDefault(JSONObject jsonObject, String key, Double defaultValue) throws JSONException {
        if (jsonObject.has(key)) {
            Object value = jsonObject.get(key);
            if (value instanceof Double) {
                return OptionUtils.of(value);
            }
            if (value instanceof Long) {
                return OptionUtils.ofNullable((double) (Long) value);
            }
            if (value instanceof Integer) {
                return OptionUtils.ofNullable((double) (Integer) value);
            }
            throw new JSONException("invalid value.");
        }
        return new PresentOption<>(defaultValue);
    }

    /**
     * Empty for a missing key; a present value is narrowed as in readIntOption.
     */
    public static Option<Integer> readOptionalInt(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return readIntOption(key, jsonObject);
        }
        return EmptyOption.INSTANCE;
    }

    /**
     * A missing key yields the default as a present option; a present key follows readIntOption,
     * narrowing included.
     */
    public static Option<Integer> readIntOrDefault(JSONObject jsonObject, String key, Integer defaultValue) throws JSONException {
        return !jsonObject.has(key) ? new PresentOption<>(defaultValue) : readIntOption(key, jsonObject);
    }

    /**
     * getJSONArray throws when the value is not an array, so a present key never gives an empty
     * option here.
     */
    public static Option readJsonArrayOption(String key, JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has(key)) {
            return EmptyOption.INSTANCE;
        }
        return OptionUtils.ofNullable(jsonObject.getJSONArray(key));
    }

    /**
     * As with arrays, a present value that is not an object throws rather than returning empty.
     */
    public static Option<JSONObject> readJsonObjectOption(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return OptionUtils.ofNullable(jsonObject.getJSONObject(key));
        }
        return EmptyOption.INSTANCE;
    }

    /**
     * A Double is truncated toward zero, so 2.7 gives 2 and -2.7 gives -2; the default is a
     * primitive, so the result is always present when nothing throws.
     */
    public static Option readLongOrDefault(JSONObject jsonObject, String key, long defaultValue) throws JSONException {
        if (jsonObject.has(key)) {
            Object value = jsonObject.get(key);
            if (value instanceof Long) {
                return OptionUtils.of(value);
            }
            if (value instanceof Integer) {
                return OptionUtils.ofNullable((long) (Integer) value);
            }
            if (value instanceof Double) {
                return OptionUtils.ofNullable(((Double) value).longValue());
            }
            throw new JSONException("invalid value.");
        }
        return OptionUtils.ofNullable(Long.valueOf(defaultValue));
    }

    /**
     * Empty for a missing key; a present non-String value throws.
     */
    public static Option<String> readOptionalString(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(key)) {
            return readStringOption(key, jsonObject);
        }
        return EmptyOption.INSTANCE;
    }

    /**
     * Compares exact classes, so a subclass does not count. An empty array returns true for every
     * type, a null array returns false, and a mixed array such as [1, 2.5] returns false for every
     * type.
     */
    public static boolean hasOnlyElementsOfType(JSONArray jsonArray, Class type) {
        if (jsonArray != null) {
            int length = jsonArray.length();
            int count = 0;
            for (int i = 0; i < length; i++) {
                if (jsonArray.opt(i).getClass() == type) {
                    count++;
                }
            }
            if (length == count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each array takes the first type that fits, in the order Boolean, Integer, Long, Double,
     * String, JSONObject, so [] is stored as an empty boolean array. Mixed arrays, arrays of
     * arrays and JSON null values get no entry. A null object returns null.
     */
    public static Bundle toBundle(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                if (hasOnlyElementsOfType(jsonArray, Boolean.class)) {
                    boolean[] values = new boolean[jsonArray.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = jsonArray.getBoolean(i);
                    }
                    bundle.putBooleanArray(key, values);
                } else if (hasOnlyElementsOfType(jsonArray, Integer.class)) {
                    int[] values = new int[jsonArray.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = jsonArray.getInt(i);
                    }
                    bundle.putIntArray(key, values);
                } else if (hasOnlyElementsOfType(jsonArray, Long.class)) {
                    long[] values = new long[jsonArray.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = jsonArray.getLong(i);
                    }
                    bundle.putLongArray(key, values);
                } else if (hasOnlyElementsOfType(jsonArray, Double.class)) {
                    double[] values = new double[jsonArray.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = jsonArray.getDouble(i);
                    }
                    bundle.putDoubleArray(key, values);
                } else if (hasOnlyElementsOfType(jsonArray, String.class)) {
                    bundle.putStringArray(key, toStringArray(jsonArray));
                } else if (hasOnlyElementsOfType(jsonArray, JSONObject.class)) {
                    Bundle[] bundles = new Bundle[jsonArray.length()];
                    for (int i = 0; i < bundles.length; i++) {
                        bundles[i] = toBundle(jsonArray.getJSONObject(i));
                    }
                    bundle.putParcelableArray(key, bundles);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                bundle.putLong(key, ((Long) value).longValue());
            } else if (value instanceof Double) {
                bundle.putDouble(key, ((Double) value).doubleValue());
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }

    public static String toJsonString(Object value) {
        if (value == null) {
            return "null";
        }
        // When building the JSONObject throws NullPointerException, the map is neither a
        // Collection nor a String, so it ends at value.toString below.
        if (value instanceof Map) {
            try {
                return new JSONObject((Map) value).toString();
            } catch (NullPointerException ignored) {
            }
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection) value).toString();
        }
        if (value instanceof String) {
            // Quoted as JSON: a"b becomes "a\"b", and backslashes and control characters such as
            // newlines are escaped too. A slash stays as it is rather than becoming \/.
            return JSONObject.quote((String) value).replace("\\/", "/");
        }
        // Numbers and booleans end here: 1.5 gives 1.5 and true gives true.
        return value.toString();
    }

    /**
     * Nested arrays and objects convert recursively; JSON null elements stay as JSONObject.NULL,
     * not Java null. A null array returns null.
     */
    public static ArrayList toList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                list.add(toList((JSONArray) value));
            } else if (value instanceof JSONObject) {
                list.add(toMap((JSONObject) value));
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Same rules as toList, keyed by name; HashMap does not keep the JSON key order.
     */
    public static HashMap toMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        HashMap map = new HashMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                map.put(key, toList((JSONArray) value));
            } else if (value instanceof JSONObject) {
                map.put(key, toMap((JSONObject) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * A null array returns null; otherwise each element is read with getString, one entry per
     * index.
     */
    public static String[] toStringArray(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        String[] strings = new String[jsonArray.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = jsonArray.getString(i);
        }
        return strings;
    }
}

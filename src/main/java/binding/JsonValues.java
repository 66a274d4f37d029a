package binding;

import com.alibaba.fastjson2.JSONObject;

/**
 * Reads bound values from JSON data, tolerating missing data and keys.
 */
public final class JsonValues {

    private JsonValues() {
    }

    /**
     * The value under key, or def when data or key is null or the value is missing or null.
     */
    public static Object get(JSONObject data, String key, Object def) {
        // A null data or key gives def without a lookup.
        Object value = data == null || key == null ? null : data.get(key);
        return value == null ? def : value;
    }

    /**
     * The value as a boolean: a number is true when not 0, a string when "true" (any case) or "1",
     * any other object is true; def when the value is missing.
     */
    public static boolean getBoolean(JSONObject data, String key, boolean def) {
        Object value = get(data, key, null);
        if (value == null) {
            return def;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.0 is false and 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // "TRUE" is true, but "yes" and "2" are false.
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        // Any other type, such as a nested JSONObject, counts as true.
        return true;
    }
}

package device.monitor;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Small checks and conversions shared by the monitors and the result handler.
 */
public abstract class ValueUtils {

    /**
     * Null and "" are both empty.
     */
    public static final boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Absent, JSON null, not a String, or an empty String.
     */
    public static final boolean isMissingString(JSONObject json, String key) {
        Object value = json.opt(key);
        return !(value instanceof String) || isEmpty((String) value);
    }

    /**
     * Absent, JSON null, or not a whole number.
     */
    public static final boolean isMissingLong(JSONObject json, String key) {
        Object value = json.opt(key);
        return !(value instanceof Long || value instanceof Integer);
    }

    /**
     * Absent, JSON null, or not an int.
     */
    public static final boolean isMissingInt(JSONObject json, String key) {
        return !(json.opt(key) instanceof Integer);
    }

    public static final int[] toIntArray(List<?> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Number) list.get(i)).intValue();
        }
        return array;
    }

    public static final String join(String separator, List<?> list) {
        return TextUtils.join(separator, list);
    }
}

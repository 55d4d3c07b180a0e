package fox.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON texts and objects the page hands the plugins. The getters take a null object, a
 * missing key or a JSON null and answer the default.
 */
public class JsonHelper {

	/**
	 * Null, blank or the text "null": nothing was given.
	 */
	public static boolean isNullObject(String json) {
		return json == null || json.trim().length() == 0 || "null".equals(json.trim());
	}

	/**
	 * The object of a JSON text; nothing given answers an empty object.
	 */
	public static JSONObject parser(String json) throws JSONException {
		return isNullObject(json) ? new JSONObject() : new JSONObject(json);
	}

	/**
	 * The array of a JSON text; nothing given answers an empty array.
	 */
	public static JSONArray parserArray(String json) throws JSONException {
		return isNullObject(json) ? new JSONArray() : new JSONArray(json);
	}

	/**
	 * The members of a JSON object text as strings; nothing given answers an empty map.
	 */
	public static Map<String, String> toMap(String json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject obj = parser(json);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, getValue(obj, key, null));
		}
		return map;
	}

	private static boolean has(JSONObject obj, String key) {
		return obj != null && obj.has(key) && !obj.isNull(key);
	}

	public static String getValue(JSONObject obj, String key, String defaultValue) {
		return has(obj, key) ? obj.opt(key).toString() : defaultValue;
	}

	public static int getValueAsInt(JSONObject obj, String key, int defaultValue) {
		return has(obj, key) ? obj.optInt(key, defaultValue) : defaultValue;
	}

	public static long getValueAsLong(JSONObject obj, String key, long defaultValue) {
		return has(obj, key) ? obj.optLong(key, defaultValue) : defaultValue;
	}

	public static float getValueAsFloat(JSONObject obj, String key, float defaultValue) {
		return (float) getValueAsDouble(obj, key, defaultValue);
	}

	public static double getValueAsDouble(JSONObject obj, String key, double defaultValue) {
		return has(obj, key) ? obj.optDouble(key, defaultValue) : defaultValue;
	}

	public static boolean getValueAsBoolean(JSONObject obj, String key, boolean defaultValue) {
		return has(obj, key) ? obj.optBoolean(key, defaultValue) : defaultValue;
	}

	/**
	 * A JSON array, or a text holding one, as strings.
	 */
	public static String[] getValueAsStringArray(JSONObject obj, String key, String[] defaultValue) {
		if (!has(obj, key)) {
			return defaultValue;
		}
		JSONArray array = obj.optJSONArray(key);
		if (array == null) {
			try {
				array = new JSONArray(obj.opt(key).toString());
			} catch (JSONException e) {
				return defaultValue;
			}
		}
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.optString(i);
		}
		return values;
	}
}

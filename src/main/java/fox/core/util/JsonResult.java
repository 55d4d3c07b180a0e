/*
 * Puts code, message and data into a new JSONObject, storing a null message or null data as an
 * empty string so all three keys are present.
 */
package fox.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer object of the plugins: {code, message, data}.
 */
public class JsonResult {

	public static JSONObject wrap(int code, String message, Object data) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("message", message == null ? "" : message);
			result.put("data", data == null ? "" : data);
		} catch (JSONException e) {
			// A value that JSONObject.put refuses reaches callers as an unchecked exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return result;
	}
}

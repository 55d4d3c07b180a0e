package fox.core.version;

import android.content.Context;

import fox.ninetales.FXPlatform;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 版本范围：随 resolvePath 发送的范围条件
 * The terms are kept comma-separated in the "fox.core.version" preferences, so they outlive a restart.
 */
public class VersionScope {

	private static final String PREFERENCES = "fox.core.version";

	private static final String KEY = "scope";

	/** The terms joined by ',', "" when none were set. */
	public static String get() {
		Context context = FXPlatform.getInstance().getMainActivity();
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "");
	}

	public static void set(JSONArray terms) throws JSONException {
		StringBuilder scope = new StringBuilder();
		for (int i = 0; i < terms.length(); i++) {
			if (i > 0) {
				scope.append(",");
			}
			scope.append(terms.getString(i));
		}
		Context context = FXPlatform.getInstance().getMainActivity();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, scope.toString()).apply();
	}
}

/*
 * Lets JavaScript read and write namespaced string preferences through ConfigPreference.
 */
package fox.core.plugins.preference;

import fox.core.preference.ConfigPreference;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

public class PreferenceProxy extends FXProxy {

	@JavascriptInterface
	public String get(String ns, String key, String defaultValue) {
		return ConfigPreference.getInstance().getString(ns, key, defaultValue);
	}

	@JavascriptInterface
	public void set(String ns, String key, String value) {
		ConfigPreference p = ConfigPreference.getInstance();
		p.putString(ns, key, value);
		// Flushed after every single write, so a value set from script is stored at once rather
		// than batched.
		p.flush();
	}
}

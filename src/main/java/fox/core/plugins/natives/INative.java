package fox.core.plugins.natives;

import fox.core.ICallback;

/**
 * A native action registered at fox.extension.native; it answers through the callback.
 */
public interface INative {

	void call(String action, String message, ICallback callback);
}

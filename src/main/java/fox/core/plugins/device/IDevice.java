package fox.core.plugins.device;

import fox.core.ICallback;

/**
 * A device registered at fox.extension.device; it answers through the callback.
 */
public interface IDevice {

	void call(String type, String action, String data, ICallback callback);
}

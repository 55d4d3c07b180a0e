/*
 * Exposes NativeManager to JavaScript: call forwards an action and message, and turns the
 * handler's ICallback result into a plugin success or error result wrapped by JsonResult.
 */
package fox.core.plugins.natives;

import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(NativeProxy.class);

	@Override
	public void pluginInitialize() {
		NativeManager manager = NativeManager.getInstance();
		// Clearing the flag first forces init to rescan the extension point each time the plugin
		// is initialized.
		manager.reset();
		manager.init();
	}
	
	@JavascriptInterface
	public void call(String action, String message) {
		ICallback callback = new ICallback() {
			@Override
			public void callback(int code, Object message) {
				// On success the handler's value becomes the data with an empty message; on
				// failure the value's text becomes the message with empty data.
				if (code == ICallback.SUCCESS) {
					JSONObject result = JsonResult.wrap(code, "", message);
					NativeProxy.this.callback(FXPluginResult.Status.SUCCESS, result);
				} else {
					JSONObject result = JsonResult.wrap(code,
							message == null ? "" : message.toString(), "");
					NativeProxy.this.callback(FXPluginResult.Status.ERROR, result);
				}
			}
		};
		NativeManager.getInstance().call(action, message, callback);
	}

}

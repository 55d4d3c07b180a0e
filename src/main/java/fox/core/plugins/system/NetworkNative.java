/*
 * Answers network queries by action name: local IP, local MAC and a Wi-Fi check, each computed by
 * NetworkUtil and returned synchronously through the callback; the message is ignored.
 */
package fox.core.plugins.system;

import android.app.Activity;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.NetworkUtil;
import fox.ninetales.FXPlatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkNative implements INative {
	
	private Logger logger = LoggerFactory.getLogger(NetworkNative.class);

	@Override
	public void call(String action, String message, ICallback callback) {
		try {
			if ("getLocalIP".equalsIgnoreCase(action)) {
				String localIP = NetworkUtil.getLocalIP();
				callback.callback(ICallback.SUCCESS, localIP);
			} else if ("getLocalMac".equalsIgnoreCase(action)) {
				// The MAC lookup and the Wi-Fi check take the platform's main activity as their
				// Context; the IP lookup takes none.
				Activity activity = FXPlatform.getInstance().getMainActivity();
				String localMac = NetworkUtil.getLocalMac(activity);
				callback.callback(ICallback.SUCCESS, localMac);
			} else if ("checkWifi".equalsIgnoreCase(action)) {
				Activity activity = FXPlatform.getInstance().getMainActivity();
				boolean checkResult = NetworkUtil.checkWifi(activity);
				callback.callback(ICallback.SUCCESS, checkResult);
			} else {
				callback.callback(ICallback.ERROR, "unknown action");
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}
}

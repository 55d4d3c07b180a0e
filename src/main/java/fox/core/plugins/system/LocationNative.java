/*
 * Serves location actions: it toggles the location service's automatic updates and fetches the
 * current position. A fetched Location is turned into a JSON object with latitude and longitude
 * before it is passed to the caller's callback.
 */
package fox.core.plugins.system;

import android.location.Location;

import fox.core.ICallback;
import fox.core.location.LocationService;
import fox.core.plugins.natives.INative;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationNative implements INative {
	
	private static Logger logger = LoggerFactory.getLogger(LocationNative.class);

	@Override
	public void call(String action, String message,
			final ICallback callbackContext) {
		if ("setAutoUpdateLocation".equalsIgnoreCase(action)) {
			// Only a case-insensitive "true" enables updates; null or any other text disables
			// them, and success is reported either way.
			boolean autoUpdate = "true".equalsIgnoreCase(message) ? true : false;
			LocationService.getInstance().setAutoUpdateLocation(autoUpdate);
			callbackContext.callback(ICallback.SUCCESS, true);
		} else if ("getLocation".equalsIgnoreCase(action)) {
			ICallback callback = new ICallback() {
				@Override
				public void callback(int code, Object result) {
					try {
						if (code == ICallback.SUCCESS) {
							// Throws if the service reports success with something other than a
							// Location; the catch turns that into an error callback.
							Location location = (Location) result;
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							JSONObject jsonResult = new JSONObject();
							jsonResult.put("latitude", latitude);
							jsonResult.put("longitude", longitude);
							callbackContext.callback(ICallback.SUCCESS, jsonResult);
						} else {
							// The service's own failure detail is replaced by this fixed message.
							callbackContext.callback(ICallback.ERROR, "can not get location information");
						}
					} catch (Exception e) {
						callbackContext.callback(ICallback.ERROR, e.getMessage());
					}
				}
			};
			LocationService.getInstance().getLocation(callback);
		} else {
			callbackContext.callback(ICallback.ERROR, "unknown action");
		}
	}
}

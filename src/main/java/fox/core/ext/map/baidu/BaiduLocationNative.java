/*
 * Routes two plugin actions to the shared location service: one turns continuous updating on or
 * off, the other asks for a single fix and reports it as a JSON string of latitude, longitude and
 * address. The service answers asynchronously through an inner callback. That callback rejects
 * fixes whose type description lacks "success" and turns any exception into an error callback.
 */
package fox.core.ext.map.baidu;

import com.baidu.location.BDLocation;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 百度定位实现插件
 */
public class BaiduLocationNative implements INative {
	/**
	 * Logger for this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(BaiduLocationNative.class);
	@Override
	public void call(String action, final String args,final ICallback callbackContext) {
		// Action names match case-insensitively; an action matching neither branch returns without
		// ever calling the callback.
		if("setAutoUpdateLocation".equalsIgnoreCase (action)){
			// Only the text "true", in any casing, enables updating; null or any other argument
			// disables it.
			boolean auto = "true".equalsIgnoreCase(args);
			BaiduLocationService.getInstance().setAutoUpdateLocation(auto, callbackContext);
		} else if("getLocation".equalsIgnoreCase (action)){
			try {
				// Blank or null args are parsed as an empty object, so the timeout falls back to
				// 60000 ms; args {"timeout":5000} give 5000.
				final long timeout = JsonHelper.getValueAsInt(
						(args == null || args.trim().length() == 0) ? JsonHelper.parser("{}") : JsonHelper.parser(args),
						"timeout", 60000);

				ICallback locationCallback = new ICallback() {
					@Override
					public void callback(int status, Object data) {
						try{
							if(status == ICallback.SUCCESS){
								BDLocation loc = (BDLocation) data;
								String desc = loc.getLocTypeDescription();
								// A fix can arrive with status SUCCESS yet still be a failed
								// location, so the description text decides; lowercasing lets any
								// casing of "success" pass.
								if(desc.toLowerCase().indexOf("success") == -1){
									logger.debug("baidu desc:"+desc);
									callbackContext.callback(ICallback.ERROR, desc);
								}else{
									double latitude = loc.getLatitude();
									double longitude = loc.getLongitude();
									String addrStr = loc.getAddrStr();
									logger.info("baidu loc:"+latitude+","+longitude+","+addrStr);

									JSONObject result = new JSONObject();
									result.put("latitude", latitude);
									result.put("longitude", longitude);
									result.put("addrStr", loc.getAddrStr());
									callbackContext.callback(ICallback.SUCCESS,result.toString());
								}
							}else{
								String reason = "can not get location information";
								callbackContext.callback(ICallback.ERROR,reason);
							}
						}catch(Exception ex){
							String msg = ex.getMessage();
							logger.error(msg, ex);
							callbackContext.callback(ICallback.ERROR,msg);
						}
					}
				};
				BaiduLocationService.getInstance().getLocation(locationCallback, timeout);

			} catch (Exception ex) {
				String msg = ex.getMessage();
				logger.error(msg, ex);
				callbackContext.callback(ICallback.ERROR, msg);
			}
		}
	}

}

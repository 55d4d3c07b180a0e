/*
 * Serves telephony requests from the plugin bridge. `call` sends "callPhone" through a CALL_PHONE
 * permission request to `callPhone`, and sends every other action through a READ_PHONE_STATE
 * request to `invoke`; a declined permission is answered with an error. `invoke` reads the device
 * id, subscriber id or line number from TelephonyManager and answers at once. `callPhone` opens
 * the dialer and keeps the callback in a static field. A shared static PhoneListener, registered
 * on the first dial, answers that callback with success when the matched call returns to idle.
 */
package fox.core.plugins.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telephony 本地插件
 */
public class TelephonyNative implements INative {
	private Logger logger = LoggerFactory.getLogger(TelephonyNative.class);
	@Override
	public void call(final String action, final String param, final ICallback callback) {
		// The platform interface is taken once here, but the activity is read from it only when
		// the grant arrives.
		final FXInterface fxInterface = FXPlatform.getInstance().getInterface();
		// Action names match ignoring case, so "CALLPHONE" also dials. Any other name, even an
		// unknown one, first asks for READ_PHONE_STATE and is rejected inside invoke.
		if("callPhone".equalsIgnoreCase(action)){
			PermissionHelper.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, "无权限访问电话模块", new PermissionCallback() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					Activity activity = fxInterface.getActivity();
					callPhone(action,param,activity,callback);
				}

				@Override
				public void onPermissionDeclined(String[] permissions) {
					callback.callback(ICallback.ERROR,"无权限打电话");
				}
			});
		}else {
			PermissionHelper.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, "无权限访问电话模块", new PermissionCallback() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					Activity activity = fxInterface.getActivity();
					invoke(action,param,activity,callback);
				}

				@Override
				public void onPermissionDeclined(String[] permissions) {
					callback.callback(ICallback.ERROR,"无权限访问电话模块");
				}
			});
		}
	}
	/**
	 * Answers each request once: SUCCESS with the TelephonyManager value passed as it comes, or
	 * ERROR with "unknown action" or the permission message.
	 */
	public void invoke(String action, String param, Context activity, ICallback callback) {
		String result = "";
		// From Android M on, permissions are granted at run time, so the grant is checked again
		// here. Older versions grant at install and skip the check; otherwise both branches do the
		// same work.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			int permissionCheck = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				if ("getIMEI".equalsIgnoreCase(action)) {
					TelephonyManager telephoneManager = (TelephonyManager) activity
							.getSystemService(Activity.TELEPHONY_SERVICE);
					result = telephoneManager.getDeviceId();
					callback.callback(ICallback.SUCCESS, result);
				} else if ("getIMSI".equalsIgnoreCase(action)) {
					TelephonyManager telephoneManager = (TelephonyManager) activity
							.getSystemService(Activity.TELEPHONY_SERVICE);
					result = telephoneManager.getSubscriberId();
					callback.callback(ICallback.SUCCESS, result);
				} else if ("getNumber".equalsIgnoreCase(action)) {
					TelephonyManager telephoneManager = (TelephonyManager) activity
							.getSystemService(Activity.TELEPHONY_SERVICE);
					result = telephoneManager.getLine1Number();
					callback.callback(ICallback.SUCCESS, result);
				} else {
					result = "unknown action";
					callback.callback(ICallback.ERROR, result);
				}
			} else {
				callback.callback(ICallback.ERROR, "无权限访问电话模块");
			}
		}else {
			if ("getIMEI".equalsIgnoreCase(action)) {
				TelephonyManager telephoneManager = (TelephonyManager) activity
						.getSystemService(Activity.TELEPHONY_SERVICE);
				result = telephoneManager.getDeviceId();
				callback.callback(ICallback.SUCCESS, result);
			} else if ("getIMSI".equalsIgnoreCase(action)) {
				TelephonyManager telephoneManager = (TelephonyManager) activity
						.getSystemService(Activity.TELEPHONY_SERVICE);
				result = telephoneManager.getSubscriberId();
				callback.callback(ICallback.SUCCESS, result);
			} else if ("getNumber".equalsIgnoreCase(action)) {
				TelephonyManager telephoneManager = (TelephonyManager) activity
						.getSystemService(Activity.TELEPHONY_SERVICE);
				result = telephoneManager.getLine1Number();
				callback.callback(ICallback.SUCCESS, result);
			} else {
				result = "unknown action";
				callback.callback(ICallback.ERROR, result);
			}
		}
	}

	/**
	 * Static state shared by every instance: the callback waiting for the dial to end, the number
	 * last dialed, and the single listener watching call state.
	 */
	private static ICallback callback = null;
	private static String phoneNumber = null;
	private static PhoneListener phoneListener = null;

	private void callPhone(String action, String param, Context activity, ICallback callback){
		// The listener is registered only on the first dial. Later dials reuse it and only replace
		// phoneNumber and callback.
		if(phoneListener==null){
			phoneListener = new PhoneListener();
			TelephonyManager telephoneManager = (TelephonyManager) activity
					.getSystemService(Activity.TELEPHONY_SERVICE);
			telephoneManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		}
		// An empty param becomes "{}", so parsing succeeds with number null and the dialer opens
		// with no number.
		if(param==null||param.length()==0){
			param = "{}";
		}
		try{
			JSONObject jsonParam = JsonHelper.parser(param);
			phoneNumber = JsonHelper.getValue(jsonParam,"number",null);
			// ACTION_DIAL only shows the dialer filled with the number; the user still places the
			// call, and the IDLE that follows ends the wait.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			if(phoneNumber!=null&&phoneNumber.length()>0){
				Uri data = Uri.fromParts("tel", phoneNumber, null);
				intent.setData(data);
			}
			// Stored before the dialer opens so a state event can find it. A second dial before
			// IDLE replaces it, so only the latest callback is answered.
			TelephonyNative.callback = callback;
			FXPlatform.getInstance().getInterface().invoke(intent);
		}catch(Exception e){
			String message = e.getMessage();
			logger.error(message,e);
			callback.callback(ICallback.ERROR,message);
		}
	}
	/**
	 * Reacts only when the reported number equals the stored number, ignoring case. Events for any
	 * other number are ignored. A dial without a number, or an event whose number the system
	 * withholds (apps without the call log permission get none), can't be told apart: then the call
	 * that went off hook ends with the next IDLE.
	 */
	private class PhoneListener extends PhoneStateListener {
		private String incomeNumber;
		/**
		 * Set on OFFHOOK and cleared on every IDLE, so an unnamed IDLE only ends a wait after some
		 * call actually went off hook.
		 */
		private boolean offhook;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Example: stored "123" with event number "" counts as unnamed and passes. Stored
			// "123" with event "456" is named, fails the match and is ignored.
			boolean unnamed = phoneNumber==null||phoneNumber.length()==0||incomingNumber==null||incomingNumber.length()==0;
			if(unnamed||phoneNumber.equalsIgnoreCase(incomingNumber)){
				try {
					switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							//通话结束 -> 空闲状态
							// listen also tells the state at once: an unnamed IDLE ends only a call that went off hook
							if(TelephonyNative.callback!=null&&(offhook||!unnamed)){
								// The field is cleared before the callback runs, so a later IDLE
								// cannot answer the same request a second time.
								ICallback call = TelephonyNative.callback;
								TelephonyNative.callback = null;
								call.callback(ICallback.SUCCESS,"{}");
							}
							offhook = false;
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							//摘机状态 -> 通话中
							offhook = true;
							Log.e("fox","incomingNumber:"+incomingNumber);
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							//来电响铃中
							Log.e("fox","incomingNumber:"+incomingNumber);
							break;
						default:
							break;
					}
				}catch (IllegalStateException e){
					String message = e.getMessage();
					logger.error(message,e);
				}
			}
		}
	}
}

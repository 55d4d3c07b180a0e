/*
 * Carries out app-level actions for the bridge: closing the main activity, relaunching the app,
 * and reading version data from the package manager. Each branch reports its result once through
 * the callback. Any exception is caught and reported as an error with its message.
 */
package fox.core.plugins.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformNative implements INative {
	
	private Logger logger = LoggerFactory.getLogger(PlatformNative.class);

	@Override
	public void call(final String action, String message, ICallback callback) {
		try {
			if ("shutdown".equalsIgnoreCase(action)) {
				Activity activity = FXPlatform.getInstance().getMainActivity();
				// Success is reported once finish has been requested; Android closes the activity
				// later through its lifecycle.
				activity.finish();
				callback.callback(ICallback.SUCCESS, "");
			} else if ("restart".equalsIgnoreCase(action)) {
				Activity activity = FXPlatform.getInstance().getMainActivity();
				// The activity is finished before the relaunch intent is built and started from
				// it. If the package has no launch intent, addFlags throws and the error is
				// reported after finish was already requested.
				activity.finish();
				Context context = activity.getBaseContext();
				PackageManager pm = context.getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				callback.callback(ICallback.SUCCESS, "");
			} else if ("getAppVersionName".equalsIgnoreCase(action)) {
				Context context = FXPlatform.getInstance().getMainActivity();
				// Flag 0 requests only the basic package info, which already holds the version
				// name and code.
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String appVersion = pi.versionName;
				callback.callback(ICallback.SUCCESS, appVersion);
			} else if ("getAppVersionCode".equalsIgnoreCase(action)) {
				Context context = FXPlatform.getInstance().getMainActivity();
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int appCode = pi.versionCode;
				callback.callback(ICallback.SUCCESS, appCode);
			} else if ("getApkInfo".equalsIgnoreCase(action)) {
				getApkInfo(message, callback);
			} else {
				callback.callback(ICallback.ERROR, "unknown action");
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}

	/**
	 * Looks up version data for any installed package by name; a null or blank name means this
	 * app's own package.
	 */
	public void getApkInfo(String packageName, ICallback callback) {
		try {
			Context context = FXPlatform.getInstance().getMainActivity();
			PackageManager pm = context.getPackageManager();
			// Application package name for which you want to get verse code
			if (packageName == null || packageName.trim().length() == 0) {
				packageName = context.getPackageName();
			}
			// An unknown package makes PackageManager throw NameNotFoundException, which the catch
			// reports; the null branch below runs only if the lookup returns null.
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				JSONObject result = new JSONObject();
				result.put("versionCode", pi.versionCode);
				result.put("versionName", pi.versionName);
				// Echoes the resolved name, so a blank request reports the app's own package name.
				result.put("packageName", packageName);
				callback.callback(ICallback.SUCCESS, result);
			} else {
				callback.callback(ICallback.ERROR, "package not found");
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}

}

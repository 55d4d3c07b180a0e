/*
 * Checks Android runtime permissions against the platform's main activity and asks the system only
 * for those not yet granted, reporting the outcome through a PermissionCallback. The request goes
 * through the platform interface with a fresh request code and an FXPermissionListener. When
 * results arrive, a denial ends in a decline callback unless every denied permission may still
 * show a rationale and a warning text was given. In that case a non-cancelable dialog offers a
 * retry, which asks again for the denied subset with the same listener, so the cycle can repeat.
 */
package fox.core.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	/**
	 * True only when there is at least one result and every entry equals PERMISSION_GRANTED; a
	 * null or empty array counts as not granted.
	 */
	public static boolean isPermissionGranted(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}

		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The callback fires before this method returns when nothing needs asking, and otherwise later
	 * from the listener once the platform delivers results.
	 */
	public static void requestPermissions(final String[] permissions, final String warnStr,
			final PermissionCallback permissionCallback) {
		// Nothing to ask for counts as granted, and the callback then receives the caller's array,
		// which may be null.
		if (permissions == null || permissions.length == 0) {
			permissionCallback.onPermissionGranted(permissions);
			return;
		}

		FXPlatform platform = FXPlatform.getInstance();
		final FXInterface fxInterface = platform.getInterface();
		final Activity activity = platform.getMainActivity();

		// 检查权限
		List<String> requestPermissionList = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(activity, permissions[i])
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissionList.add(permissions[i]);
			}
		}
		// If every permission is already held, no system request is made.
		if (requestPermissionList.size() <= 0) {
			permissionCallback.onPermissionGranted(permissions);
			return;
		}

		int requestCode = fxInterface.getRequestCode();
		String[] requestPermissionArr = requestPermissionList.toArray(new String[]{});

		final FXPermissionListener listener = new FXPermissionListener() {

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				// Here permissions is the array delivered with the result and shadows the method
				// parameter, so every callback in this listener reports that requested subset
				// rather than the caller's full list.
				List<String> permissionList = new ArrayList<String>();
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionList.add(permissions[i]);
					}
				}
				// an interrupted request answers with no results: nothing was granted
				if (permissionList.size() != 0 || grantResults.length == 0) {
					String[] deniedPermissions = permissionList.toArray(new String[]{});

					boolean always = false;
					// always ends true only if every denied permission still allows a rationale.
					// One permission marked never-ask-again stops the loop with false, and an
					// empty denied list leaves it false, which leads to a decline.
					for (int i = 0; i < deniedPermissions.length; i++) {
						// 如果用户选择了“不再提示”，则返回false
						always = ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermissions[i]);
						if (!always) {
							break;
						}
					}

					if (always) {
						if (warnStr == null || warnStr.length() <= 0) {
							permissionCallback.onPermissionDeclined(permissions);
							return;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.btn_dialog)
								.setTitle("警告")
								.setMessage(warnStr);
						builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								permissionCallback.onPermissionDeclined(permissions);
							}
						});
						// Keeping this listener lets a retry deliver its results back to the same
						// handler.
						final FXPermissionListener thisListener = this;
						builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								int requestCode = fxInterface.getRequestCode();

								fxInterface.requestPermissions(deniedPermissions, requestCode, thisListener);
							}
						});

						// The dialog is shown through runOnUIThread. Being non-cancelable, it can
						// only close through cancel, which declines, or retry, which asks again.
						fxInterface.runOnUIThread(new Runnable() {

							@Override
							public void run() {
								Dialog dialog = builder.create();
								dialog.setCancelable(false);
								dialog.show();
							}
						});
					} else {
						permissionCallback.onPermissionDeclined(permissions);
					}
				} else {
					permissionCallback.onPermissionGranted(permissions);
				}
			}
		};

		fxInterface.requestPermissions(requestPermissionArr, requestCode, listener);
	}
}

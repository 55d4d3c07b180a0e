package fox.device.camera.utils;

import android.util.DisplayMetrics;

import fox.device.camera.CustomCameraAgent;

/**
 * The size the camera's preview is fitted to: the screen's (init), unless set.
 */
public class UIUtils {

	private static int width;

	private static int height;

	public static void init() {
		DisplayMetrics metrics = CustomCameraAgent.mContext.getResources().getDisplayMetrics();
		setWidthAndHeight(metrics.widthPixels, metrics.heightPixels);
	}

	public static void setWidthAndHeight(int width, int height) {
		UIUtils.width = width;
		UIUtils.height = height;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}
}

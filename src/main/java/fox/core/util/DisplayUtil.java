package fox.core.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * The screen's size in pixels, and scaled pixels to pixels.
 */
public class DisplayUtil {

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}

/*
 * Holds one static helper that paints an activity's status bar black. The window must first be
 * told to draw system bar backgrounds, which is why the flag is added before setStatusBarColor.
 */
package com.meldenix.ailab.docscanner.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.meldenix.ailab.docscanner.R;

public class Utils {

    /**
     * 状态栏设为黑色，与相机画面相接
     */
    public static void setWindowStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(R.color.black));
    }
}

package fox.device.camera;

import android.content.Context;

import fox.device.camera.utils.UIUtils;

/**
 * 自定义相机代理
 *
 */
public class CustomCameraAgent {

    /**
     * 是否需要输出Log
     */
    public static boolean isShowLog = false;

    /**
     * 图片文件名
     */
    public static String picFileName = "photos";

    /**
     * 上下文
     */
    public static Context mContext;

    /**
     * 是否已经调用
     */
    public static boolean isInit = false;

    /**
     * 初始化
     *
     * @param context Context
     */
    public static void init(final Context context) {
        // Only the first call's context is kept. Later calls, even with another context, change
        // nothing, and UIUtils.init runs once.
        if (isInit) {
            return;
        }

        mContext = context;
        UIUtils.init();
        isInit = true;
    }

    /**
     * 打开调试Log
     */
    public static void openLog() {
        isShowLog = true;
    }

    /**
     * 设置预览尺寸
     *
     * @param width  宽
     * @param height 高
     */
    public static void setCameraWidthAndHeight(int width, int height) {
        UIUtils.setWidthAndHeight(width, height);
    }

    /**
     * 设置图片文件名(当前不生效)
     *
     * @param fileName 文件名
     */
    public static void setPicFileName(String fileName) {
    }

}

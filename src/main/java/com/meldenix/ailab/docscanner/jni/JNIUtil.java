/*
 * Declares static native methods backed by native-lib, which the static block loads when the class
 * is first initialized; every call depends on that library being packaged with the app.
 */
package com.meldenix.ailab.docscanner.jni;

import android.content.res.AssetManager;

public class JNIUtil {

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Takes rows before cols, that is, height before width.
     */
    public static native  boolean getIDDataRect(byte[] imgs,int rows,int cols,float[] pointNum);

    /**
     * Takes width before height, unlike getIDDataRect.
     */
    public static native  void getArrayToMat(byte[] imgs,int width,int height,float[] pointNum,int iw,int ih,byte[] dst,int w,int h);

    /*
    * 校验licence的合法性
    *
    * param 传入assetManager管理器
    * param 传入 licence的assets的文件名
    * */
    public static native  int checkLicense(AssetManager assetManager, String licence);

}

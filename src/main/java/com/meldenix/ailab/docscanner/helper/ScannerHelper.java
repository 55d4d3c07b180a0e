/*
 * Keeps one shared helper that holds the caller's result callback and the current scan settings.
 * with stores the callback, creates and registers a fresh settings object and returns it, so
 * orientation and finish time can be chained before start hands it to ScannerActivity. releaseAll
 * drops both references, and getCallBack then returns null until with runs again.
 */
package com.meldenix.ailab.docscanner.helper;

import android.app.Activity;

import com.meldenix.ailab.docscanner.activity.ScannerActivity;

import java.io.Serializable;

public class ScannerHelper {
    private ScannerParam scannerParam;
    private OnScannerCallBack callBack;

    /**
     * The holder class is initialized on first access, so the single instance is created lazily
     * and only once.
     */
    public static synchronized ScannerHelper getInstance() {
        return SingletonHolder.instance;
    }

    //初始化操作，
    public static ScannerParam with(OnScannerCallBack callBack) {
        // Each call replaces any earlier callback and settings, so only the latest caller is kept.
        ScannerHelper.getInstance().setCallBack(callBack);
        ScannerParam scannerParam = new ScannerParam();
        ScannerHelper.getInstance().setRecognitionParam(scannerParam);
        return scannerParam;
    }

    //释放
    public void releaseAll() {
        callBack = null;
        scannerParam = null;
    }

    private void setRecognitionParam(ScannerParam param) {
        this.scannerParam = param;
    }


    private void setCallBack(OnScannerCallBack callBack) {
        this.callBack = callBack;
    }

    public OnScannerCallBack getCallBack() {
        return callBack;
    }

    private static class SingletonHolder {
        private static ScannerHelper instance = new ScannerHelper();
    }

    /**
     * Setters return this so calls chain; fields never set keep 0 and null.
     */
    public static class ScannerParam implements Serializable {

        /**
         * 用户对检测结果的响应时间 ms
         */
        long finishTime;

        /**
         * 检测模式 ： 竖直，水平呈现
         */
        Orientation orientation;

        public long getFinishTime() {
            return finishTime;
        }

        public ScannerParam setFinishTime(long finishTime) {
            this.finishTime = finishTime;
            return this;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public ScannerParam setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public void start(Activity activity) {
            ScannerActivity.startThis(activity, this);
        }
    }


}

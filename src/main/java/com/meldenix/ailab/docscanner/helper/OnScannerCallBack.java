package com.meldenix.ailab.docscanner.helper;

/**
 * Receives the result string when scanning finishes; registered through ScannerHelper.with.
 */
public interface OnScannerCallBack {

    /**
     * 识别完成
     *
     * @param resultStr 识别结果
     */
    void onScannerFinish(String resultStr);
}

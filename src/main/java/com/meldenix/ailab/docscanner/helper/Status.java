/*
 * Lists the two outcomes of a recognition, each pairing a fixed numeric code (0 success, 1
 * failure) with a Chinese message, read through getCode and getMessage.
 */
package com.meldenix.ailab.docscanner.helper;

/**
 * 识别结果状态
 */
public enum Status {
    /**
     * 识别成功
     */
    CHECK_SUCCESS(0, "识别成功"),
    /**
     * 识别失败
     */
    CHECK_FAILED(1, "识别失败");

    private final int code;
    private final String message;

    Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

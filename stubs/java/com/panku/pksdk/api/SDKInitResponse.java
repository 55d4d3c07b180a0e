// Stand-in for the pksdk e-signature SDK, an outside service that is not served here: an initialisation's result ("0": done).
package com.panku.pksdk.api;

public class SDKInitResponse {

    private final String code;

    private final String msg;

    SDKInitResponse(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

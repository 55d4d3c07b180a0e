// Stand-in for the pksdk e-signature SDK, an outside service that is not served here: the answer to a signing.
package com.panku.pksdk.api;

public interface DataCallBack {

    void onPKSDKResult(String result);

    void onPKSDKError(String result);
}

// Stand-in for the pksdk e-signature SDK, an outside service that is not served here: the answer to an initialisation.
package com.panku.pksdk.api;

public interface SDKInitCallBack {

    void onInitCallBackResult(SDKInitResponse response);
}

// Stand-in for the CMB pay SDK (cmbapi), a payment service that is not served here: every payment answers unpaid.
package cmbapi;

import android.content.Intent;

/**
 * Sends pay requests; the answer goes to the handler given with handleIntent. No bank is reached:
 * a request without data fails, any other ends as the person cancelling, so nothing is ever paid.
 */
public class CMBApi {

    private static final int CANCELLED = 1;

    private static final int FAILED = -1;

    private CMBEventHandler handler;

    CMBApi() {
    }

    /** Keeps the handler for the answers; no bank hands results back here, so the intent holds none. */
    public boolean handleIntent(Intent intent, CMBEventHandler handler) {
        this.handler = handler;
        return false;
    }

    public void sendReq(CMBRequest request) {
        CMBResponse response = new CMBResponse();
        if (request.requestData == null || request.requestData.trim().length() == 0) {
            response.respCode = FAILED;
            response.respMsg = "the request data is empty";
        } else {
            response.respCode = CANCELLED;
            response.respMsg = "not paid: no payment service here";
        }
        if (handler != null) {
            handler.onResp(response);
        }
    }
}

// Stand-in for the Alipay client SDK, a payment service that is not served here: every payment answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays an order string. No payment service is reached: an empty order fails ("4000"), any other
 * ends as the person cancelling ("6001"); nothing is ever paid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (orderInfo == null || orderInfo.trim().length() == 0) {
            result.put("resultStatus", "4000");
            result.put("memo", "the order is empty");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "not paid: no payment service here");
        }
        result.put("result", "");
        return result;
    }
}

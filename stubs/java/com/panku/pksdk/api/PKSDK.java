// Stand-in for the pksdk e-signature SDK, an outside service that is not served here: it checks the request and answers from it, with no signing service behind it.
package com.panku.pksdk.api;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initialises with a client id (cid), then signs and issues for a user: the answer is built from
 * the request. A blank cid fails the initialisation; a signing before it, or without the user's
 * id, name and card number, fails.
 */
public class PKSDK {

    private static final PKSDK instance = new PKSDK();

    private static String initCid;

    public static boolean isInitSuccess() {
        return initCid != null;
    }

    public static void initSignKey(Activity activity, String cid, SDKInitCallBack callBack) {
        if (blank(cid)) {
            callBack.onInitCallBackResult(new SDKInitResponse("1", "the cid is empty"));
            return;
        }
        initCid = cid;
        callBack.onInitCallBackResult(new SDKInitResponse("0", "initialised"));
    }

    public static PKSDK getInstance() {
        return instance;
    }

    public void signAndIssue(Activity activity, String cid, String userId, String realName, String idCardNo,
                             String option1, String option2, DataCallBack callBack) {
        if (!isInitSuccess() || !initCid.equals(cid)) {
            callBack.onPKSDKError("the SDK is not initialised for this cid");
            return;
        }
        if (blank(userId) || blank(realName) || blank(idCardNo)) {
            callBack.onPKSDKError("the user id, the real name and the card number are needed");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", "0");
            result.put("msg", "signed and issued");
            result.put("cid", cid);
            result.put("user_id", userId);
            result.put("real_name", realName);
            result.put("user_card_no", idCardNo);
            callBack.onPKSDKResult(result.toString());
        } catch (JSONException e) {
            callBack.onPKSDKError(e.getMessage());
        }
    }

    private static boolean blank(String text) {
        return text == null || text.trim().length() == 0;
    }
}

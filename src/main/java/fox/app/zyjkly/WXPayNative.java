/*
 * Native plugin for the wxPay action. It builds a WeChat Open SDK payment request from the JSON
 * fields in params, registers an API handle under the request's app id and sends the request. Any
 * other action is answered at once with an error.
 */
package fox.app.zyjkly;

import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fox.core.util.JsonHelper;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayNative implements fox.core.plugins.natives.INative {
    private IWXAPI api;
    /**
     * Static and overwritten by every wxPay call, so it holds only the callback of the latest
     * payment.
     */
    public static fox.core.ICallback iCallback;
    @Override
    public void call(String action, String params, fox.core.ICallback callback) {
        if ("wxPay".equals(action)) {
            iCallback = callback;
            try {
                // When JsonHelper judges params a null object, nothing is sent and no result is
                // passed to the callback here.
                if (!JsonHelper.isNullObject(params)) {
                    JSONObject jsonObj = JsonHelper.parser(params);
                    PayReq req = new PayReq();
                    String appid = JsonHelper.getValue(jsonObj, "appid", "");
                    req.appId = appid;
                    req.partnerId = JsonHelper.getValue(jsonObj, "partnerid", "");
                    req.prepayId = JsonHelper.getValue(jsonObj, "prepayid", "");
                    req.packageValue = JsonHelper.getValue(jsonObj, "package", "");
                    req.nonceStr = JsonHelper.getValue(jsonObj, "noncestr", "");
                    req.timeStamp = JsonHelper.getValue(jsonObj, "timestamp", "");
                    req.sign = JsonHelper.getValue(jsonObj, "sign", "");
                    // Overwrites the app-wide id with the one from the request; AppRegister reads
                    // this same field when it registers on a broadcast.
                    Constants.APP_ID = appid;
                    api = WXAPIFactory.createWXAPI(FXPlatform.getInstance().getContext(), Constants.APP_ID, false);
                    api.registerApp(Constants.APP_ID);
                    api.sendReq(req);
                    Log.e("payNative appid:", appid);

                }
            } catch (JSONException e) {
                callback.callback(fox.core.ICallback.ERROR, e.getMessage());
            }
        }else {
            callback.callback(fox.core.ICallback.ERROR, "无效操作");
        }
    }

}

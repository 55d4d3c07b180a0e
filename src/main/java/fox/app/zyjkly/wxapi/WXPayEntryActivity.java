/*
 * Receives WeChat's reply intent and lets the WeChat API parse it. A payment response is turned
 * into the framework's callback codes plus a JSON payload of errCode and errStr. The IWXAPI
 * instance is built from the app id stored globally before the payment began.
 */
package fox.app.zyjkly.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fox.app.zyjkly.Constants;
import fox.app.zyjkly.WXPayNative;
import fox.core.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where WeChat hands back the result of a payment: the PayResp goes to the wxPay call waiting in
 * WXPayNative.iCallback (SUCCESS for errCode 0, CANCEL for -2, else ERROR), then the screen finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // An intent the API cannot handle never leads to onResp, so the screen closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled when the activity is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        ICallback callback = WXPayNative.iCallback;
        // Other response types, or a payment with no caller waiting, skip the callback but still
        // finish.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && callback != null) {
            int code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ICallback.SUCCESS
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? ICallback.CANCEL : ICallback.ERROR;
            JSONObject result = new JSONObject();
            try {
                result.put("errCode", resp.errCode);
                // A null errStr is written as an empty string so the JSON always carries the key.
                result.put("errStr", resp.errStr == null ? "" : resp.errStr);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.callback(code, result.toString());
        }
        finish();
    }
}

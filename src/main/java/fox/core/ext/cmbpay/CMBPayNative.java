/*
 * Bridges the "cmbPay" action to CMBPayActivity. The param string becomes the activity's request
 * extra, and the activity is launched through the platform interface with request code 10010. Its
 * result is then turned into a callback. RESULT_OK gives SUCCESS with a JSON object holding
 * errCode and msg. Any other result code gives ERROR "unknown result", and any other action gives
 * ERROR "unknown action".
 */
package fox.core.ext.cmbpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CMBPayNative implements INative {
    @Override
    public void call(String action, String param, final ICallback callback) {
        Log.e("payNative appid:", "一网通支付");
        if("cmbPay".equals(action)){
            final FXPlatform fxPlatform = FXPlatform.getInstance();
            final FXInterface fxInterface = fxPlatform.getInterface();
            final Activity mainActivity = fxPlatform.getMainActivity();
            Intent intent = new Intent(mainActivity, CMBPayActivity.class);
            Log.e("payNative param:", param);
            intent.putExtra(CMBPayActivity.REQUEST_DATA, param);
            fxInterface.invoke(10010, intent, new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, Intent data) {
                    // Results carrying another request code are ignored, so the callback fires
                    // only for the 10010 passed to invoke.
                    if(requestCode == 10010){
                        if(resultCode == Activity.RESULT_OK){
                            Map<String,Object> result = new HashMap<String, Object>();
                            Log.e("payNative param:", data.getStringExtra(CMBPayActivity.RESULT_CODE));
                            Log.e("payNative param:",  data.getStringExtra(CMBPayActivity.RESULT_MSG));
                            // Both values are the strings that CMBPayActivity.onResp put in, so a
                            // response code of 0 becomes "errCode":"0" in the JSON.
                            result.put("errCode", data.getStringExtra(CMBPayActivity.RESULT_CODE));
                            result.put("msg", data.getStringExtra(CMBPayActivity.RESULT_MSG));
                            callback.callback(ICallback.SUCCESS, new JSONObject(result).toString());
                        } else {
                            // A RESULT_CANCELED from CMBPayActivity, set on an empty request or a
                            // setup exception, ends up here.
                            callback.callback(ICallback.ERROR, "unknown result");
                        }
                    }
                }
            });
        } else {
            callback.callback(ICallback.ERROR, "unknown action");
        }
    }
}

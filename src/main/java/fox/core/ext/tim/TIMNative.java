/*
 * Dispatches chat plugin actions to TUIKit: login with credentials taken from a JSON argument,
 * logout, and writing the argument text to the error log. Login and logout report back
 * asynchronously through the library's callback. The plugin relays those results to the caller,
 * with a formatted error message on failure.
 */
package fox.core.ext.tim;

import android.util.Log;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;

import org.json.JSONException;
import org.json.JSONObject;

public class TIMNative implements INative {

    @Override
    public void call(String action, String args, final ICallback callbackContext) {
        Log.i("TIM", "插件，action：" + action + ",参数：" + args);

        // Actions match case-sensitively; timLog and any unknown action never invoke the callback.
        if (action.equals("timLogin")) {
            try {
                // Both timId and timSig must be present; a missing key or malformed JSON throws
                // JSONException, which is reported as an error.
                JSONObject json = new JSONObject(args);
                String imId = json.getString("timId");
                String imSig = json.getString("timSig");
                TUIKit.login(imId, imSig, new IUIKitCallBack() {

                    @Override
                    public void onSuccess(Object data) {
                        Log.i("TIM", "imLogin success = " + data);
                        callbackContext.callback(ICallback.SUCCESS, data);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        Log.i("TIM", "imLogin errorCode = " + errCode + ", errorInfo = " + errMsg);
                        callbackContext.callback(ICallback.ERROR, "imLogin errorCode = " + errCode + ", errorInfo = " + errMsg);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.callback(ICallback.ERROR, e.getMessage());
            }
        } else if (action.equals("timLogout")) {
            TUIKit.logout(new IUIKitCallBack() {

                @Override
                public void onSuccess(Object data) {
                    // unInit runs on both outcomes of logout, always before the caller is
                    // notified.
                    TUIKit.unInit();
                    callbackContext.callback(ICallback.SUCCESS, data);
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    TUIKit.unInit();
                    callbackContext.callback(ICallback.ERROR, "imLogout errorCode = " + errCode + ", errorInfo = " + errMsg);
                }
            });

        } else if (action.equals("timLog")) {
            Log.e("TIM", args);
        }
    }
}

/*
 * Bridges a plugin call to the PKSDK signing service. For the "esscsign" action it reads the
 * user's id, card number and real name from a JSON string, calls signAndIssue on the main
 * activity, and passes the SDK's result or error text to the given callback. If the SDK is not yet
 * initialized, it first runs initSignKey and sends the signing request only after an init response
 * with code "0"; any other code is reported as an error carrying the response message. Other
 * actions produce no callback at all.
 */
package fox.core.ext.essc;

import android.app.Activity;
import android.util.Log;

import com.panku.pksdk.api.DataCallBack;
import com.panku.pksdk.api.PKSDK;
import com.panku.pksdk.api.SDKInitCallBack;
import com.panku.pksdk.api.SDKInitResponse;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class ESSCNative implements INative{
    @Override
    public void call(String action, String params, final ICallback callback) {
        // The action is logged for every call, including actions this method ignores.
        Log.i("ESSC", "插件，action：" + action);

        FXPlatform platform = FXPlatform.getInstance();
        platform.getInterface();
        // The activity is captured as a final local because both SDK callbacks below use it after
        // call() has returned.
        final Activity mainActivity = platform.getMainActivity();
        if(action.equals("esscsign")) {
            try {
                // Malformed params, or a missing "user_id", "user_card_no" or "real_name" key,
                // makes this block throw JSONException. The catch below turns that into an ERROR
                // callback carrying the exception message.
                JSONObject jsonObject = new JSONObject(params);
                final String userId = jsonObject.getString("user_id");
                final String userCardId = jsonObject.getString("user_card_no");
                final String userName = jsonObject.getString("real_name");
                // Fast path: an SDK that is already initialized is asked to sign directly,
                // skipping the asynchronous init round trip.
                if (PKSDK.isInitSuccess()) {
                    PKSDK.getInstance().signAndIssue(mainActivity, //上下文
                            "YOUR_CID", // cid
                            userId, // 用户唯一键
                            userName,// 真实姓名
                            userCardId, // 身份证号
                            "",
                            "",
                            new DataCallBack() {
                                // Both outcomes forward the SDK's raw string unchanged, so callers
                                // must interpret the payload themselves.
                                @Override
                                public void onPKSDKResult(String result) {
                                    callback.callback(ICallback.SUCCESS, result);
                                }

                                @Override
                                public void onPKSDKError(String result) {
                                    callback.callback(ICallback.ERROR, result);
                                }
                            });
                } else {
                    PKSDK.initSignKey(mainActivity, //上下文
                            "YOUR_CID",// cid
                            new SDKInitCallBack() {//SDK 初始化结果回调
                                @Override
                                public void onInitCallBackResult(SDKInitResponse sdkInitResponse) {
                                    // Only the exact string "0" counts as a successful init; a
                                    // code such as "1" goes to the else branch.
                                    if (sdkInitResponse.getCode().equals("0")) {
                                        // This is the same request as the fast path, repeated here
                                        // because signing has to wait until init has reported
                                        // success.
                                        PKSDK.getInstance().signAndIssue(mainActivity,
                                                "YOUR_CID", // cid
                                                userId, // 用户唯一键
                                                userName,// 真实姓名
                                                userCardId, // 身份证号
                                                "",
                                                "",
                                                new DataCallBack() {
                                                    @Override
                                                    public void onPKSDKResult(String result) {
                                                        callback.callback(ICallback.SUCCESS, result);
                                                    }

                                                    @Override
                                                    public void onPKSDKError(String result) {
                                                        callback.callback(ICallback.ERROR, result);
                                                    }
                                                });
                                    } else {
                                        // The SDK's message becomes the error payload, and no
                                        // signing is attempted.
                                        callback.callback(ICallback.ERROR, sdkInitResponse.getMsg());
                                    }
                                }
                            }
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.callback(ICallback.ERROR, e.getMessage());
            }
        }
    }
}

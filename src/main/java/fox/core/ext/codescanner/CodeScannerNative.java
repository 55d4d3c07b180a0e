/*
 * Handles the "codeScanner" action by asking for camera permission and, once it is granted,
 * opening CodeScannerActivity and relaying its result to the caller. The JSON params are parsed
 * inside the grant callback, so nothing is parsed unless the permission is granted. The scanned
 * text comes back through an FXIntentListener and is reported as SUCCESS. A failed scan or
 * back-out is reported as CANCEL, while a parse failure or a denied permission is reported as
 * ERROR.
 */
package fox.core.ext.codescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码/条形码扫描
 *
 * @see ICallback#SUCCESS 执行成功
 * @see ICallback#ERROR 操作错误
 * @see ICallback#CANCEL 用户取消
 */
public class CodeScannerNative implements INative {

    /**
     * 扫码接口
     * 功能 : 申请相机权限后打开扫码页面，返回扫码结果
     * 代码 ： codeScanner
     *
     * @param params JSON 参数，type 为扫码类型，默认 1
     **/
    @Override
    public void call(String action, final String params, final ICallback iCallback) {
        // Any other action falls through without invoking iCallback, so the caller never gets an
        // outcome for it.
        if ("codeScanner".equals(action)) {
            PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, "APP需要赋予访问相机的权限，不开启将无法正常工作！", new PermissionCallback() {
                public void onPermissionGranted(String[] permissionNames) {
                    try {
                        JSONObject object = JsonHelper.parser(params);
                        // A params object without "type" yields "1", so for example "{}" opens the
                        // scanner with type "1".
                        String type = JsonHelper.getValue(object, "type", "1");
                        // 将 type 传给扫码页面
                        FXPlatform platform = FXPlatform.getInstance();
                        Intent intent = new Intent(platform.getContext(), CodeScannerActivity.class);
                        intent.putExtra("type", type);

                        // The platform launches the intent and later hands the result to this
                        // listener. The request code 100 comes back as requestCode, but the
                        // listener never checks it.
                        platform.getInterface().invoke(100, intent,
                                new FXIntentListener() {
                                    @Override
                                    public void handleResult(int requestCode, int resultCode, Intent data) {
                                        // Any other result, including the user backing out, is
                                        // reported as CANCEL rather than ERROR.
                                        if (resultCode == Activity.RESULT_OK) {
                                            // The key "codeScanResult" must match the extra that
                                            // the scanner page sets on its result intent.
                                            String codeScanResult = data.getStringExtra("codeScanResult");
                                            iCallback.callback(ICallback.SUCCESS, codeScanResult);
                                        } else {
                                            iCallback.callback(ICallback.CANCEL, "未识别出结果");
                                        }
                                    }
                                });
                    } catch (JSONException e) {
                        // A params string that fails to parse is reported as ERROR.
                        e.printStackTrace();
                        iCallback.callback(ICallback.ERROR, e.getMessage());
                    }

                }

                @Override
                public void onPermissionDeclined(String[] permissionNames) {
                    // A denial is reported as ERROR rather than CANCEL, so callers can tell a
                    // missing permission apart from a scan the user abandoned.
                    iCallback.callback(ICallback.ERROR, "无权限访问相机");
                }
            });

        }
    }
}

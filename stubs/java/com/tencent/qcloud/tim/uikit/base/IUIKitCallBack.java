// Stand-in for TUIKit, the Tencent IM kit, a sign-in/IM service that is not served here: how a call answers.
package com.tencent.qcloud.tim.uikit.base;

public interface IUIKitCallBack {

    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}

// Stand-in for TUIKit, the Tencent IM kit, a sign-in/IM service that is not served here: it keeps who is logged in, nothing more.
package com.tencent.qcloud.tim.uikit;

import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;

/**
 * Logs a user in and out, with no IM server behind it: a login with a user id and a signature
 * succeeds, a blank one fails; a logout needs a logged-in user.
 */
public class TUIKit {

    private static final String MODULE = "TUIKit";

    private static final int ERR_INVALID_PARAMETERS = 1;

    private static final int ERR_NOT_LOGGED_IN = 2;

    private static String user;

    public static void login(String userId, String userSig, IUIKitCallBack callBack) {
        if (userId == null || userId.trim().length() == 0 || userSig == null || userSig.trim().length() == 0) {
            callBack.onError(MODULE, ERR_INVALID_PARAMETERS, "the user id and the signature are needed");
            return;
        }
        user = userId;
        callBack.onSuccess(userId);
    }

    public static void logout(IUIKitCallBack callBack) {
        if (user == null) {
            callBack.onError(MODULE, ERR_NOT_LOGGED_IN, "no user is logged in");
            return;
        }
        String was = user;
        user = null;
        callBack.onSuccess(was);
    }

    public static void unInit() {
        user = null;
    }
}

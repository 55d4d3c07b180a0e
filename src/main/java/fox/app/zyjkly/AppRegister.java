/*
 * Registers the app with the WeChat Open SDK on each broadcast it receives, building a fresh API
 * handle from whatever Constants.APP_ID holds at that moment.
 */
package fox.app.zyjkly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //将该app注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.APP_ID, false);
        api.registerApp(Constants.APP_ID);
    }
}

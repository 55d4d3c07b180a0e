/*
 * Serves the "aliPay" service by running the Alipay SDK's PayTask. call stores the callback in a
 * field and starts a new thread, because payV2 blocks. That thread posts the result map to
 * mHandler, which delivers it on the thread the Handler was created on, turns it into JSON and
 * reports SUCCESS. Results go to whichever callback was stored last. Any other service name gets
 * ERROR straight away.
 */
package fox.core.ext.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import java.util.Map;

import org.json.JSONObject;

public class AliPayNative implements INative {

    private ICallback iCallback;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    iCallback.callback(ICallback.SUCCESS, new JSONObject(result).toString());
                    break;
                default:
                    iCallback.callback(ICallback.ERROR, "发生了不可思议的事件");
                    break;
            }
        }
    };

    /**
     * The main activity is taken once, when this object is constructed, and PayTask uses it.
     */
    private Activity act = FXPlatform.getInstance().getMainActivity();

    @Override
    public void call(String service, String data, ICallback callback) {
        this.iCallback = callback;

        if ("aliPay".equals(service)) {
            final String orderInfo = data;
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(act);

                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Message msg = new Message();
                    msg.what = 0;
                    // Raw Map objects can travel in Message.obj, so no serialisation is needed
                    // before the handler converts the result.
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            callback.callback(ICallback.ERROR, "无效操作");
        }
    }
}

/*
 * Bridges a native-plugin action to the document scanner. For the "cmbOcr" action it starts a
 * vertical scan on the platform's main activity and hands the scanner's result string back through
 * the caller's callback; any other action is answered with an error.
 */
package fox.core.ext.cmbocr;

import android.app.Activity;
import android.util.Log;

import com.meldenix.ailab.docscanner.helper.OnScannerCallBack;
import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

public class CMBOcrNative implements INative {
    private final String TAG = CMBOcrNative.class.getSimpleName();

    @Override
    public void call(String action, String param, ICallback callback) {
        Log.e(TAG, "action："+action+"，param："+param);
        if ("cmbOcr".equals(action)) {
            FXPlatform platform = FXPlatform.getInstance();
            platform.getInterface();
            Activity activity = platform.getMainActivity();
            ScannerHelper.with(new OnScannerCallBack() {
                @Override
                public void onScannerFinish(String result) {
                    // The result string is forwarded unchanged, so whatever status the scanner
                    // encodes in its JSON reaches the caller under SUCCESS.
                    ScannerHelper.getInstance().releaseAll();
                    callback.callback(ICallback.SUCCESS, result);
                }
            }).setOrientation(Orientation.VERTICAL).setFinishTime(1000).start(activity);
        }else{
            callback.callback(ICallback.ERROR, "unknown action");
        }
    }
}

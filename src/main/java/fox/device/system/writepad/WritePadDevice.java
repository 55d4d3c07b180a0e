/*
 * Plugin entry that opens the signature activity and reports its outcome through a callback. The
 * constructor builds a temp file generator under the "sign" folder of the configured temp
 * directory. call picks an output file, rewrites the "path" argument to its absolute path and
 * launches WritePadActivity through the platform interface with a listener. The listener turns the
 * activity's result code into SUCCESS with the saved path, CANCEL, or ERROR with the activity's
 * message.
 */
package fox.device.system.writepad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.util.JsonHelper;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.view.writepad.WritePadActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritePadDevice implements IDevice {
    private Logger logger = LoggerFactory.getLogger(WritePadDevice.class);
    private TempFileGenerator tmpFileGenerator;
    public WritePadDevice() {
        Resources res = FXPlatform.getInstance().getMainActivity().getResources();
        // Both values come from string resources; a count that is not a number throws here, during
        // construction.
        int circleCount = Integer.parseInt(res.getString(R.string.fox_device_circle_count));
        String tmpDir = res.getString(R.string.fox_device_tmp_dir);
        tmpFileGenerator = new TempFileGenerator(tmpDir + "/sign", circleCount);
    }
    
    @Override
    public void call(final String serviceName, final String action, String args, final ICallback callbackContext) {
        try {
            JSONObject json = JsonHelper.parser(args);
            FXInterface fxi = FXPlatform.getInstance().getInterface();
            // The same request code is passed to invoke, and the listener receives it back with
            // the result.
            int requestCode = fxi.getRequestCode();
            String path = JsonHelper.getValue(json, "path", null);
            String format = JsonHelper.getValue(json, "format", "png");
            File tmpFile;
            // With no caller path, createCircleTmpFile is used with the requested format, png by
            // default; otherwise createTmpFile is given the caller's path.
            if (path == null || path.length() == 0) {
                tmpFile = tmpFileGenerator.createCircleTmpFile(format);
            }else {
                tmpFile = tmpFileGenerator.createTmpFile(path);
            }
            // The activity saves to whatever "path" holds, so it must be the resolved absolute
            // file before the JSON is serialised.
            json.put("path", tmpFile.getAbsolutePath());
            args = json.toString();
            FXIntentListener listener = new FXIntentListener() {
                
                @Override
                public void handleResult(int requestCode, int resultCode, final Intent intent) {
                   if (resultCode == Activity.RESULT_OK) {
                       String result = intent.getStringExtra("result");
                       callbackContext.callback(ICallback.SUCCESS, result);
                   }else if (resultCode == Activity.RESULT_CANCELED) {
                       callbackContext.callback(ICallback.CANCEL, "");
                   } else {
                       String result = intent.getStringExtra("result");
                       callbackContext.callback(ICallback.ERROR, result);
                   }
                   
                }
            };
            String packageName = FXPlatform.getInstance().getContext().getPackageName(); 
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(packageName, WritePadActivity.class.getName());
            intent.setComponent(cn);
            intent.setAction(packageName);
            intent.putExtra("action", action);
            intent.putExtra("params", args);
            fxi.invoke(requestCode, intent, listener);
        } catch (Exception e) { 
            String message = e.getMessage();
            logger.error(message, e);
            callbackContext.callback(ICallback.ERROR, message); 
        }
    }

}

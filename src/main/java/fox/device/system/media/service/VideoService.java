/*
 * Records video by launching RecordActivity in the app's own package once CAMERA and RECORD_AUDIO
 * are granted. The request's path, limits, quality and camera choice go to that screen as Intent
 * extras. FXInterface delivers the screen's result to a listener tied to a fresh request code. The
 * listener maps the result code to the callback and reports the path that was sent out, not
 * anything read from the returned Intent.
 */
package fox.device.system.media.service;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.system.view.camera.RecordActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoService
{
    private Logger         logger        = LoggerFactory.getLogger(VideoService.class);
    private static VideoService instance      = new VideoService();

    public static VideoService getInstance()
    {
        return instance;
    }

    public void startRecorder(final String filePath, final boolean useFront,
                              final int maxDuration,
                              final long maxFileSize,
                              final int quality,
                              final ICallback callbackContext)
    {
        // Both permissions are requested together. The screen is launched only from the granted
        // branch, and a decline reports ERROR.
        PermissionCallback pc = new PermissionCallback()
        {
            @Override
            public void onPermissionGranted(String[] permission)
            {
                recorder(filePath, useFront,maxDuration,maxFileSize,quality,callbackContext);
            }

            @Override
            public void onPermissionDeclined(String[] permission)
            {
                callbackContext.callback(ICallback.ERROR, "无权限录像");
            }
        };
        PermissionHelper.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                                            "APP需要赋予录像的权限，不开启将无法正常工作！",
                                            pc);
    }

    public void recorder(final String filePath, boolean useFront,
                              final int maxDuration,
                              final long maxFileSize,
                              final int quality,
                              final ICallback callbackContext)
    {

        FXPlatform fxp = FXPlatform.getInstance();
        FXInterface fxi = fxp.getInterface();
        // A fresh code from the platform interface pairs this launch with its listener when the
        // result arrives.
        int requestCode = fxi.getRequestCode();
        FXIntentListener listener = new FXIntentListener()
        {
            @Override
            public void handleResult(int requestCode,
                                     int resultCode,
                                     Intent data)
            {
                // The success payload has the same shape as AudioService's: a JSON object whose
                // path key holds the requested file.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("path", filePath);
                        callbackContext.callback(ICallback.SUCCESS, json.toString());
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        logger.error(msg, e);
                        callbackContext.callback(ICallback.ERROR, msg);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // Backing out of the screen reports CANCEL with an empty message; any other
                    // result code becomes ERROR.
                    callbackContext.callback(ICallback.CANCEL, "");
                }
                else {
                    callbackContext.callback(ICallback.ERROR, "unknown error");
                }
            }
        };
        String packageName = fxp.getMainActivity().getPackageName();
        Intent intent = new Intent();
        // An explicit component in the main activity's package targets RecordActivity directly.
        // The action string is also set to the package name.
        intent.setComponent(new ComponentName(packageName, RecordActivity.class.getName()));
        intent.setAction(packageName);
        // The extras carry the request as typed values: maxDuration and quality as int,
        // maxFileSize as long, front as boolean, and deviceType set to recorder.
        intent.putExtra("deviceType", "recorder");
        intent.putExtra("path", filePath);
        intent.putExtra("maxDuration", maxDuration);
        intent.putExtra("maxFileSize", maxFileSize);
        intent.putExtra("quality", quality);
        intent.putExtra("front", useFront);
        // The code, the intent and the listener are handed over together, so the result for this
        // code reaches this request's callback.
        fxi.invoke(requestCode, intent, listener);
    }
}

/*
 * Opens the in-app photo picker after requesting storage permissions, plus the camera permission
 * when the camera option is shown. open() builds the permission list and a readable reason, and
 * calls select() only once permission is granted. select() launches PhotoPickerActivity through
 * the platform interface under a fresh request code. Its listener returns the chosen paths as a
 * JSON array string on OK, an empty CANCEL when the user backs out, and an empty ERROR otherwise;
 * a declined permission or a thrown exception also ends in ERROR.
 */
package fox.core.ext.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.delegate.ImagePicker;
import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.base.SelectModel;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSelector implements ImagePicker {
    private static Logger logger = LoggerFactory.getLogger(ImageSelector.class);

    @Override
    public void open(final boolean showCamera, final int maxNum, final boolean multiSelect, final ArrayList<String> selectPaths, final ICallback callbackContext) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The description grows with each optional permission, so the prompt names every group
        // requested; with the camera it becomes "访问扩展存储,访问相机".
        String permissionsDesc = "访问扩展存储";

        try {
            if (showCamera) {
                permissions.add(Manifest.permission.CAMERA);

                permissionsDesc = permissionsDesc + ",访问相机";
            }

            // select() runs later from the grant callback, so its exceptions need their own catch;
            // the outer try covers only building and sending the request.
            PermissionCallback permissionCallback = new PermissionCallback() {
                @Override
                public void onPermissionGranted(String[] permissions) {
                    try {
                        select(showCamera, maxNum, multiSelect, selectPaths, callbackContext);
                    } catch (Exception e) {
                        String message = e.getMessage();                        
                        logger.error(message, e);
                        callbackContext.callback(ICallback.ERROR, message);
                    }
                }

                @Override
                public void onPermissionDeclined(String[] permissions) {
                    callbackContext.callback(ICallback.ERROR, "无权限访问麦克风");
                }
            };

            // The list is turned into an array for the helper, and the prompt text wraps the
            // combined description.
            PermissionHelper.requestPermissions(permissions.toArray(new String[0]),
                    "APP需要赋予" + permissionsDesc + "的权限，不开启将无法正常工作！",
                    permissionCallback);
        } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            callbackContext.callback(ICallback.ERROR, message);
        }
    }

    private void select(boolean showCamera, int maxNum, boolean multiSelect, ArrayList<String> selectPaths, final ICallback callbackContext) {
        FXPlatform platform = FXPlatform.getInstance();
        FXInterface fxi = platform.getInterface();
        int requestCode = fxi.getRequestCode();

        FXIntentListener intentListener = new FXIntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    List<String> selectImages = data.getStringArrayListExtra("select_result");

                    // The paths are packed into a single JSON string, so two picks arrive as one
                    // value such as ["/a.jpg","/b.jpg"].
                    JSONArray jsonArray = new JSONArray();
                    for (String imagePath : selectImages) {
                        jsonArray.put(imagePath);
                    }

                    callbackContext.callback(ICallback.SUCCESS, jsonArray.toString());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callbackContext.callback(ICallback.CANCEL, "");
                } else {
                    callbackContext.callback(ICallback.ERROR, "");
                }
            }
        };

        Activity mainActivity = platform.getMainActivity();
        Intent intent = new Intent(mainActivity, PhotoPickerActivity.class);
        // 是否显示拍摄
        intent.putExtra("show_camera", showCamera);
        // 最大可选最大数量
        intent.putExtra("max_select_count", maxNum);

        // The mode's string form is parsed into the int extra, which requires SelectModel's
        // toString to yield digits; otherwise parseInt throws and the grant-callback catch reports
        // ERROR.
        if (multiSelect == false) {
            intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.SINGLE.toString()));
        } else {
            intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.MULTI.toString()));
        }

        // Preselected paths are sent only when the list is non-null and non-empty; otherwise the
        // extra is left out.
        if (selectPaths != null && selectPaths.size() > 0) {
            intent.putExtra("default_result", selectPaths);
        }

        // The result comes back to intentListener, matched by this request code.
        fxi.invoke(requestCode, intent, intentListener);
    }
}

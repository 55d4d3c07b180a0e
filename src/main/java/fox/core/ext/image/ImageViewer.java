/*
 * Shows a list of images in PhotoPreviewActivity, starting at a given index, and returns the
 * images still present when the activity closes. open() serializes each ImageItem into an Image
 * JSON string and sends these with the index and the delete flag. The listener parses the returned
 * "preview_result" strings back into Image objects. Entries that fail to convert in either
 * direction are logged and skipped, so the lists can be shorter than the input.
 */
package fox.core.ext.image;

import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.delegate.ImageItem;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.ext.image.base.Image;
import fox.core.util.JsonHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewer implements fox.core.delegate.ImageViewer {
    private static Logger logger = LoggerFactory.getLogger(ImageViewer.class);

    @Override
    public void open(List<ImageItem> source, int currentIndex, boolean canDelete, final ICallback callbackContext) {
        FXPlatform platform = FXPlatform.getInstance();
        FXInterface fxi = platform.getInterface();
        int requestCode = fxi.getRequestCode();

        FXIntentListener intentListener = new FXIntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                // With no callback the result is dropped, even though the preview activity was
                // still launched.
                if (callbackContext == null) {
                    return;
                }

                if (resultCode == Activity.RESULT_OK) {
                    List<Image> selectImages = new ArrayList<Image>();
                    List<String> previewImages = data.getStringArrayListExtra("preview_result");
                    // Each entry is parsed on its own, so one bad JSON string loses only that
                    // image.
                    for (int i = 0, size = previewImages.size(); i < size; ++i) {
                        try {
                            String value = previewImages.get(i);
                            JSONObject obj = JsonHelper.parser(value);

                            // The defaults given here are "" for path and name and 0L for time.
                            String path = JsonHelper.getValue(obj, "path", "");
                            String name = JsonHelper.getValue(obj, "name", "");
                            long time = JsonHelper.getValueAsLong(obj, "time", 0L);

                            Image image = new Image(path, name, time);
                            selectImages.add(image);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // Unlike the picker classes, the success payload here is a List of Image
                    // objects, not a string.
                    callbackContext.callback(ICallback.SUCCESS, selectImages);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callbackContext.callback(ICallback.CANCEL, "");
                } else {
                    callbackContext.callback(ICallback.ERROR, "");
                }
            }
        };

        // 图片地址
        ArrayList<String> jsonImages = new ArrayList<String>();
        for (int i = 0, size = source.size(); i < size; ++i) {
            try {
                ImageItem imageItem = source.get(i);
                Image image = new Image(imageItem.path, imageItem.name, imageItem.time);
                // Items are sent as JSON strings, matching the "json" item type declared below.
                jsonImages.add(image.toJson().toString());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        Activity mainActivity = platform.getMainActivity();
        Intent intent = new Intent(mainActivity, PhotoPreviewActivity.class);

        // 当前预览索引
        intent.putExtra("extra_current_item", currentIndex);
        // 是否可以删除多图
        intent.putExtra("extra_can_delete", canDelete);
        // 多图列表数据类型
        intent.putExtra("extra_item_type", "json");
        // 照片列表
        intent.putExtra("extra_photos", jsonImages);

        // The edited list comes back to intentListener, matched by this request code.
        fxi.invoke(requestCode, intent, intentListener);
    }
}

/*
 * Runs a camera preview, crops frames to the on-screen guide rectangle and passes each crop to an
 * edge-detection model that returns a card's corner points. Only one frame is handled at a time:
 * frameFlag is cleared when a worker thread starts and set again on every rejection or failure, so
 * frames arriving meanwhile are dropped. A card is accepted when its side ratio lies between 0.55
 * and 0.7 and it fills more than 70% of the crop. Native code then warps the card, both images are
 * JPEG-compressed and Base64-encoded into JSON, and the helper's callback receives it after a
 * delay.
 */
package com.meldenix.ailab.docscanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenix.ailab.docscanner.R;
import com.meldenix.ailab.docscanner.function.HedTFLite;
import com.meldenix.ailab.docscanner.function.RectInfo;
import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;
import com.meldenix.ailab.docscanner.helper.Status;
import com.meldenix.ailab.docscanner.jni.JNIUtil;
import com.meldenix.ailab.docscanner.utils.BitmapUtils;
import com.meldenix.ailab.docscanner.utils.LogUtils;
import com.meldenix.ailab.docscanner.utils.PermissionsUtils;
import com.meldenix.ailab.docscanner.utils.Utils;
import com.meldenix.ailab.docscanner.view.CameraTextureView;
import com.meldenix.ailab.docscanner.view.HollowView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡片扫描
 **/
public class ScannerActivity extends AppCompatActivity implements Camera.PreviewCallback {
    private static final String TAG = "ScannerActivity";
    /**
     * Size bound passed to compressImageByteJPEG for both the crop and the warped card.
     */
    private static final int BITMAP_SIZE = 1024;

    private HollowView hollowView;
    private CameraTextureView cameraTextureView;
    private TextView tvTips;
    private String tips = "";
    private MyHandler handler = null;
    private HedTFLite hedTFLite;
    /**
     * Guide rectangle in hollowView coordinates, read once in initEvent and reused for every
     * frame.
     */
    private RectF rect;
    /**
     * Gate between preview frames and processing: true lets the next frame start a worker, false
     * drops frames.
     */
    private boolean frameFlag = true;
    /**
     * May be null when the extra is missing; null is treated as horizontal with a 1000 ms close
     * delay.
     */
    private ScannerHelper.ScannerParam scannerParam;

    /**
     * Starts the scanner only if the native license check on assets and package name returns zero
     * or more; a negative code shows a toast instead. The param travels as a Serializable extra
     * keyed by its class's simple name.
     */
    public static void startThis(Activity activity, ScannerHelper.ScannerParam param) {
        int code = JNIUtil.checkLicense(activity.getAssets(), activity.getPackageName());
        LogUtils.d(TAG, "校验包名：" + code);
        if (code < 0) {
            Toast.makeText(activity, "绑定包名错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, ScannerActivity.class);
        intent.putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), param);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From M on, init waits for onRequestPermissionsResult until all permissions are granted;
        // earlier releases grant them at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
                init();
            } else {
                PermissionsUtils.requestPermissions(this, PermissionsUtils.PERMISSIONS);
            }
        } else {
            init();
        }
    }

    private void init() {
        Utils.setWindowStatusBarColor(this);
        setContentView(R.layout.activity_scanner);

        // Views must be bound first, because both the camera setup and initEvent use them.
        initView();
        initCamera();
        initEvent();
    }

    private void initView() {
        cameraTextureView = findViewById(R.id.camera_view);
        hollowView = findViewById(R.id.hollow_view);
        tvTips = findViewById(R.id.tv_tip);
    }

    private void initCamera() {
        cameraTextureView.setBackCamera();
        cameraTextureView.setFitStyle(CameraTextureView.FIT_CENTER_CROP);
        cameraTextureView.setPreviewCallback(this);
        // With the listener off, rotation is fixed from the display once at startup.
        cameraTextureView.setEnableOrientationListener(false);
        cameraTextureView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    private void initEvent() {
        handler = new MyHandler(this);
        Intent intent = getIntent();
        // Same key as in startThis.
        scannerParam = (ScannerHelper.ScannerParam) intent.getSerializableExtra(ScannerHelper.ScannerParam.class.getSimpleName());
        if (scannerParam != null) {
            if (scannerParam.getOrientation() == Orientation.VERTICAL) {
                hollowView.setOrientation(HollowView.VERTICAL);
            }
        }
        hollowView.setDrawStyle(HollowView.DRAW_TYPE_ROUND_RECT);
        rect = hollowView.getRect();

        // The model is created last; until then hedTFLite is null and onPreviewFrame ignores
        // frames.
        hedTFLite = HedTFLite.create(getAssets());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsUtils.REQUEST_CODE_PERMISSIONS) {
            if (PermissionsUtils.checkHasAllPermission(permissions, grantResults)) {
                init();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Each accepted frame gets its own thread; the gate keeps the number of such workers to
        // one at a time.
        if (frameFlag && hedTFLite != null) {
            frameFlag = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cutBitmap(data, camera);
                }
            }).start();
        }
    }

    /**
     * Maps the guide rectangle from view pixels to bitmap pixels. With a 1080x1920 view and a
     * 720x1280 bitmap, both ratios are 2/3; if hollowView fills the view the centering offset is
     * 0, so a rect of left 90, top 600, right 990, bottom 1170 becomes x 60, y 400, width 600,
     * height 380.
     */
    private void cutBitmap(byte[] data, Camera camera) {
        try {
            Bitmap bitmap = cameraTextureView.takePreviewPicture(data);
            if (bitmap == null) {
                frameFlag = true;
                return;
            }
            int cameraViewWidth = cameraTextureView.getWidth();
            int cameraViewHeight = cameraTextureView.getHeight();

            int hollowViewWidth = hollowView.getWidth();
            int hollowViewHeight = hollowView.getHeight();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float wRatio = (float) bitmapWidth / cameraViewWidth;
            float hRatio = (float) bitmapHeight / cameraViewHeight;

            int x = (int) ((rect.left + (cameraViewWidth - hollowViewWidth) / 2) * wRatio);
            int y = (int) ((rect.top + (cameraViewHeight - hollowViewHeight) / 2) * hRatio);
            int drawWidth = (int) ((rect.right - rect.left) * wRatio);
            int drawHeight = (int) ((rect.bottom - rect.top) * hRatio);

            // createBitmap throws when the crop leaves the bitmap; the catch below reopens the
            // gate.
            recognize(Bitmap.createBitmap(bitmap, x, y, drawWidth, drawHeight));
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    private void recognize(Bitmap bitmap) {
        // Scales the crop to the model input size; ctrRectInfo later divides corner coordinates by
        // BitmapUtils.scaleWidth and scaleHeight.
        Bitmap recognizeImage = BitmapUtils.getRecognizeImage(bitmap, HedTFLite.INPUT_H, HedTFLite.INPUT_W);
        RectInfo rectInfo;
        // onDestroy closes the model only once no worker is inside it.
        synchronized (hedTFLite) {
            rectInfo = hedTFLite.recognizeImage(recognizeImage);
        }
        if (rectInfo != null && rectInfo.valid()) {
            LogUtils.d(TAG, "识别结果：" + rectInfo.toString());
            ctrRectInfo(bitmap, rectInfo);
        } else {
            setTips("请将卡片边缘水平对齐方框");
            frameFlag = true;
        }
    }

    private void ctrRectInfo(Bitmap bitmap, RectInfo rectInfo) {
        try {
            // Each side length is the distance between two corners after dividing x differences by
            // scaleWidth and y differences by scaleHeight; a dx of 180 with scaleWidth 0.5 and dy
            // 0 gives 360.
            int topSide = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.topRightRectX) / BitmapUtils.scaleWidth, 2.0) + Math.pow((rectInfo.topLeftRectY - rectInfo.topRightRectY) / BitmapUtils.scaleHeight, 2.0));
            int leftSide = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.bottomLeftRectX) / BitmapUtils.scaleWidth, 2.0) + Math.pow((rectInfo.topLeftRectY - rectInfo.bottomLeftRectY) / BitmapUtils.scaleHeight, 2.0));

            // Vertical cards need top/left in range, horizontal ones left/top; 600 by 380 gives
            // 0.633 and passes. A zero divisor with a nonzero numerator yields Infinity and is
            // rejected, and two zero sides fall through to the area check, which then rejects
            // them.
            if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
                double sideRatio = (float) topSide / leftSide;

                if (sideRatio > 0.7 || sideRatio < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            } else {
                double sideRatio = (float) leftSide / topSide;

                if (sideRatio > 0.7 || sideRatio < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            }


            // A crop of 600x380 is 228000 pixels; a card of 560x350 is 196000, a ratio near 0.86,
            // so it is accepted.
            int area = topSide * leftSide;
            //卡片占视图的面积比
            float areaRatio = area / (float) (bitmap.getWidth() * bitmap.getHeight());
            if (areaRatio > 0.7f) {
                setTips("正在扫描");
                // Output buffer for the warped card, three bytes per pixel, topSide wide and
                // leftSide high, filled by the native call.
                byte[] bytes = new byte[area * 3];
                JNIUtil.getArrayToMat(BitmapUtils.bitmapToByte(bitmap), bitmap.getWidth(), bitmap.getHeight(), rectInfo.rect, HedTFLite.INPUT_W, HedTFLite.INPUT_H, bytes, topSide, leftSide);

                Bitmap cardBitmap = BitmapUtils.byteToBitmap(bytes, topSide, leftSide);
                // imageSource carries the whole crop, image the warped card.
                final String imageSource = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(bitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                final String image = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(cardBitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                final String data = createResultJson(Status.CHECK_SUCCESS, image, imageSource);

                // The preview stops and frameFlag stays false, so no further frames are processed
                // before the delayed close.
                cameraTextureView.stopPreview();
                closeActivity(data);
            } else {
                frameFlag = true;
                setTips("请近一点");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    /**
     * Builds the result the callback receives; on JSONException the partly filled object is still
     * returned.
     */
    public static String createResultJson(Status status, String image, String imageSource) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", status.getCode());
            jsonObject.put("message", status.getMessage());
            jsonObject.put("image", image);
            jsonObject.put("imageSource", imageSource);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
        return String.valueOf(jsonObject);
    }

    /**
     * Posts a redraw only when the text changes, so repeated per-frame tips cost nothing; the
     * runnable reads the field, showing the latest value.
     */
    private void setTips(String tips) {
        if (!this.tips.equals(tips)) {
            this.tips = tips;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hollowView.setText(ScannerActivity.this.tips);
                    hollowView.invalidate();
                }
            });
        }
    }

    /**
     * Waits finishTime from the param, or 1000 ms without one, before reporting and finishing,
     * unless the screen finished meanwhile (back reported its own result).
     */
    private void closeActivity(final String result) {
        // MyHandler is created on the main thread with no looper argument, so this runnable, the
        // callback and finish run there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    ScannerHelper.getInstance().getCallBack().onScannerFinish(result);
                    finish();
                }
            }
        }, scannerParam==null?1000:scannerParam.getFinishTime());
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * 禁止修改字体大小
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources applies the reset below.
        if (newConfig.fontScale != 1) {//非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any non-default font scale resets the whole configuration to defaults, so text ignores
        // the system font size setting.
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopened on resume; onPause closes it so frames during a pause are dropped.
        frameFlag = true;
        // cameraTextureView stays null until init runs after permissions are granted.
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        frameFlag = false;
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.stopPreview();
        }
    }

    @Override
    public void onBackPressed() {
        // The screen is already finishing when the failure result is sent, so a pending success
        // close posted by closeActivity no longer reports.
        super.onBackPressed();
        final String result = createResultJson(Status.CHECK_FAILED, "", "");
        ScannerHelper.getInstance().getCallBack().onScannerFinish(result);
    }

    @Override
    public void finish() {
        // Closing the gate and the camera here covers both the success path and back.
        super.finish();
        frameFlag = false;
        if (cameraTextureView != null) {
            cameraTextureView.closeCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hedTFLite is null when init never ran, as after a permission denial.
        if (hedTFLite != null) {
            synchronized (hedTFLite) {
                hedTFLite.close();
            }
        }
    }

    /**
     * Holds the activity only weakly; it adds no message handling and only serves postDelayed.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ScannerActivity> weakReference;

        private MyHandler(ScannerActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}

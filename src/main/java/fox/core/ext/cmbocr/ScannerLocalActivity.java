/*
 * Runs a live camera preview that finds a card inside an on-screen guide rectangle and returns it
 * as a flattened image. onCreate waits for permissions, then init wires the views, camera and
 * edge-detection model. Each preview frame that passes the frameFlag gate is processed on a new
 * thread. That thread runs cutBitmap (crop to the guide), then recognize (find corners), then
 * ctrRectInfo (check shape and size). It either re-arms frameFlag to try the next frame or encodes
 * both images as base64 JSON and reports them after a delay. frameFlag is shared between the UI
 * thread and the workers; onPause and finish clear it, and a back press reports a CHECK_FAILED
 * result instead.
 */
package fox.core.ext.cmbocr;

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

@SuppressWarnings("deprecation")
public class ScannerLocalActivity extends AppCompatActivity implements Camera.PreviewCallback {

    private static final String TAG = ScannerLocalActivity.class.getSimpleName();
    private CameraTextureView cameraTextureView;
    private HollowView hollowView;
    /**
     * Gate for frame analysis: onPreviewFrame clears it before starting a worker, and the worker
     * sets it back only on rejection or failure, so frames arriving meanwhile are dropped.
     */
    private boolean frameFlag = true;
    /**
     * Guide rectangle in the hollow view's own coordinates, read once in initEvent and reused for
     * every frame.
     */
    private RectF rect;
    private ScannerHelper.ScannerParam scannerParam;
    private HedTFLite hedTFLite;
    /**
     * Size argument given to the JPEG compression of both returned images.
     */
    private static final int BITMAP_SIZE = 1024;
    private TextView tvTips;
    /**
     * Last tip text sent to the screen; setTips skips a repeat of the same text.
     */
    private String tips = "";
    private MyHandler handler = null;

    /**
     * A negative license result shows a toast and starts nothing. Otherwise the param travels as a
     * Serializable extra keyed by the param class's simple name, the same key initEvent reads
     * back.
     */
    public static void startThis(Activity activity, ScannerHelper.ScannerParam param) {
        int verifyCode = JNIUtil.checkLicense(activity.getAssets(), activity.getPackageName());
        LogUtils.d(TAG, "校验包名：" + verifyCode);
        if (verifyCode < 0) {
            Toast.makeText(
                    activity, "绑定包名错误", Toast.LENGTH_LONG)
                    .show();
        } else {
            Intent intent = new Intent(activity, ScannerLocalActivity.class);
            intent.putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), param);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
                PermissionsUtils.requestPermissions(this, PermissionsUtils.PERMISSIONS);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    /**
     * Order matters: the content view must exist before initView looks up views, initCamera uses
     * cameraTextureView, and initEvent reads the guide rectangle from hollowView.
     */
    private void init() {
        Utils.setWindowStatusBarColor(ScannerLocalActivity.this);
        setContentView(R.layout.activity_scanner);
        initView();
        initCamera();
        initEvent();
    }

    private void initView() {
        cameraTextureView = (CameraTextureView) findViewById(com.meldenix.ailab.docscanner.R.id.camera_view);
        hollowView = (HollowView) findViewById(com.meldenix.ailab.docscanner.R.id.hollow_view);
        tvTips = (TextView) findViewById(com.meldenix.ailab.docscanner.R.id.tv_tip);
    }

    private void initCamera() {
        cameraTextureView.setBackCamera();
        cameraTextureView.setFitStyle(CameraTextureView.FIT_CENTER_CROP);
        cameraTextureView.setPreviewCallback(this);
        cameraTextureView.setEnableOrientationListener(false);
        // With the orientation listener off, the display rotation is given once here.
        cameraTextureView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    private void initEvent() {
        handler = new MyHandler(this);
        Intent intent = getIntent();
        scannerParam = (ScannerHelper.ScannerParam) intent.getSerializableExtra(ScannerHelper.ScannerParam.class.getSimpleName());
        if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
            hollowView.setOrientation(HollowView.VERTICAL);
        }
        hollowView.setDrawStyle(HollowView.DRAW_TYPE_RECT);
        rect = hollowView.getRect();
        // Created last; until it is non-null onPreviewFrame ignores every frame.
        hedTFLite = HedTFLite.create(this.getAssets());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsUtils.REQUEST_CODE_PERMISSIONS) {
            // On denial init never runs, so hedTFLite stays null and onDestroy skips closing it.
            if (PermissionsUtils.checkHasAllPermission(permissions, grantResults)) {
                init();
            } else {
                Toast.makeText(ScannerLocalActivity.this, this.getResources().getString(com.meldenix.ailab.docscanner.R.string.permission_error), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (frameFlag && hedTFLite != null) {
            frameFlag = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cutBitmap(data,camera);
                }
            }).start();
        }
    }

    /**
     * Maps the guide rectangle from view coordinates to bitmap pixels and crops the frame. For
     * example, with camera and hollow views both 1080 wide and a 720-wide bitmap, widthScale is
     * 0.667; rect.left 90 gives left 60, and a 900-wide rect gives cropWidth 600. The (view size
     * minus hollow size) / 2 term is integer division.
     */
    private void cutBitmap(byte[] data, Camera camera) {
        try {
            Bitmap bitmap = cameraTextureView.takePreviewPicture(data);
            if (bitmap == null) {
                frameFlag = true;
                return;
            }
            int svWidth = cameraTextureView.getWidth();
            int svHeight = cameraTextureView.getHeight();
            int hvWidth = hollowView.getWidth();
            int hvHeight = hollowView.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float widthScale = (float) bitmapWidth / (float) svWidth;
            float heightScale = (float) bitmapHeight / (float) svHeight;
            int left = (int) ((rect.left + (svWidth - hvWidth) / 2) * widthScale);
            int top = (int) ((rect.top + (svHeight - hvHeight) / 2) * heightScale);
            int cropWidth = (int) ((rect.right - rect.left) * widthScale);
            int cropHeight = (int) ((rect.bottom - rect.top) * heightScale);
            // A crop that runs past the bitmap throws here; the catch below re-arms the gate so
            // the next frame is tried.
            bitmap = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
            recognize(bitmap);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    /**
     * Scales the crop to the model's INPUT_H × INPUT_W input. Only a non-null, valid corner result
     * goes on to the shape check; otherwise a tip is shown and the next frame is allowed.
     */
    private void recognize(Bitmap bitmap) {
        Bitmap scaleBitmap = BitmapUtils.getRecognizeImage(bitmap,
                HedTFLite.INPUT_H, HedTFLite.INPUT_W);
        RectInfo rectInfo;
        // onDestroy closes the interpreter only once no worker is inside it.
        synchronized (hedTFLite) {
            rectInfo = hedTFLite.recognizeImage(scaleBitmap);
        }
        if (rectInfo != null && rectInfo.valid()) {
            LogUtils.d(TAG, "识别结果：" + rectInfo.toString());
            ctrRectInfo(bitmap, rectInfo);
        } else {
            setTips("请将卡片边缘水平对齐方框");
            frameFlag = true;
        }
    }

    /**
     * Card width is the top-left to top-right distance and height the top-left to bottom-left
     * distance, each coordinate divided by BitmapUtils.scaleWidth or scaleHeight.
     */
    private void ctrRectInfo(Bitmap bitmap, RectInfo rectInfo) {
        try {
            int width = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.topRightRectX) / BitmapUtils.scaleWidth, 2) + Math.pow((rectInfo.topLeftRectY - rectInfo.topRightRectY) / BitmapUtils.scaleHeight, 2));
            int height = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.bottomLeftRectX) / BitmapUtils.scaleWidth, 2)
                    + Math.pow((rectInfo.topLeftRectY - rectInfo.bottomLeftRectY) / BitmapUtils.scaleHeight, 2));
            // The short-to-long side ratio must lie in [0.55, 0.7]. A vertical card 300 wide and
            // 480 high gives 0.625 and passes, while 400 by 480 gives 0.83 and is rejected;
            // horizontal mode tests height/width instead.
            if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
                if ((float) width / (float) height > 0.7 || (float) width / (float) height < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            } else if ((float) height / (float) width > 0.7 || (float) height / (float) width < 0.55) {
                setTips("请将卡片边缘水平对齐方框");
                frameFlag = true;
                return;
            }
            // The card must cover more than 70% of the crop. A 560×360 card in a 600×380 crop
            // gives 201600 / 228000 = 0.88, which passes; a smaller card gets the "closer" tip.
            float ratio = (float) (width * height) / (float) (bitmap.getWidth() * bitmap.getHeight());
            if (ratio > 0.7F) {
                setTips("正在扫描");
                // Three bytes per pixel of the output size, filled by JNIUtil.getArrayToMat from
                // the crop and the detected corners in rectInfo.rect.
                byte[] buffer = new byte[width * height * 3];
                JNIUtil.getArrayToMat(BitmapUtils.bitmapToByte(bitmap), bitmap.getWidth(), bitmap.getHeight()
                        , rectInfo.rect, 160, 192, buffer, width, height);
                Bitmap scanBitmap = BitmapUtils.byteToBitmap(buffer, width, height);
                // imageSource is the uncorrected crop and image the flattened card; both are
                // JPEG-compressed, then base64-encoded and trimmed.
                String imageSource = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(bitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                String image = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(scanBitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                String resultJson = createResultJson(Status.CHECK_SUCCESS, image, imageSource);
                // frameFlag is left false on this path, so no further frame is analysed while the
                // delayed close is pending.
                cameraTextureView.stopPreview();
                closeActivity(resultJson);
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
     * 创建一个结果 json
     *
     * @param status      各种状态码
     * @param image       本地图片
     * @param imageSource 图片的源
     * @return json value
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
     * Runs on the worker thread; the UI runnable reads the tips field when it runs, so it shows
     * the latest text rather than s.
     */
    private void setTips(String s) {
        if (!tips.equals(s)) {
            tips = s;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hollowView.setText(tips);
                    hollowView.invalidate();
                }
            });
        }
    }

    private void closeActivity(String resultJson) {
        // The delay is the caller's finish time, or 1000 ms when no param was passed. A screen
        // that finished meanwhile (back reported its own result) reports nothing more.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    ScannerHelper.getInstance().getCallBack().onScannerFinish(resultJson);
                    ScannerLocalActivity.this.finish();
                }
            }
        }, scannerParam == null ? 1000 : scannerParam.getFinishTime());
    }

    /**
     * Public with a single View parameter, the shape an XML onClick handler takes.
     */
    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The getResources override below resets the configuration to defaults whenever fontScale
        // is not 1, so the screen ignores the system font scale. setToDefaults resets every field,
        // not only fontScale.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms analysis. Before permissions are granted, cameraTextureView is still null and no
        // preview starts.
        frameFlag = true;
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops new frames from starting workers while the screen is hidden.
        frameFlag = false;
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.stopPreview();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; the failure result with empty images is
        // reported afterwards.
        super.onBackPressed();
        String resultJson = createResultJson(Status.CHECK_FAILED, "", "");
        ScannerHelper.getInstance().getCallBack().onScannerFinish(resultJson);
    }

    @Override
    public void finish() {
        // Reached from the delayed close, from permission denial and from the default back
        // handling. In each case analysis is disarmed and the camera closed.
        super.finish();
        frameFlag = false;
        if (cameraTextureView != null) {
            cameraTextureView.closeCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hedTFLite is only created by init(), which is skipped when permissions are denied
        if (hedTFLite != null) {
            synchronized (hedTFLite) {
                hedTFLite.close();
            }
        }
    }

    /**
     * Created on the main thread in initEvent, so the runnable closeActivity posts runs there. It
     * holds the activity only through a weak reference and adds no message handling of its own.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ScannerLocalActivity> weakReference;

        private MyHandler(ScannerLocalActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}

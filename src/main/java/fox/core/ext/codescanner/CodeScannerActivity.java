/*
 * Connects a CameraTextureView to a ZXing MultiFormatReader. The view hands each preview frame to
 * onPreviewFrame, which crops and turns it to match the screen and decodes it. On the first hit it
 * stops the preview and closes the screen with the text. The camera follows the lifecycle: it
 * previews from onResume to onPause and is released in onDestroy.
 */
package fox.core.ext.codescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.meldenix.ailab.docscanner.view.CameraTextureView;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扫码页面：读相机的预览帧，识别出二维码或条形码后以 RESULT_OK 返回其文字（extra "codeScanResult"）
 */
@SuppressWarnings("deprecation")
public class CodeScannerActivity extends Activity implements Camera.PreviewCallback {

    private static Logger logger = LoggerFactory.getLogger(CodeScannerActivity.class);

    private CameraTextureView cameraView;

    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scanner);
        cameraView = (CameraTextureView) findViewById(R.id.zbarview);
        cameraView.setBackCamera();
        cameraView.setFitStyle(CameraTextureView.FIT_CENTER_CROP);
        cameraView.setPreviewCallback(this);
        // The rotation is stored before the camera opens, so the first startPreview already
        // orients the preview.
        cameraView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER trades speed for accuracy; the hints are set once and decodeWithState reuses
        // them for every frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.closeCamera();
    }

    /**
     * Decodes what the view shows of the frame; a frame without a code waits for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Bitmap picture = cameraView.takePreviewPicture(data);
        // isFinishing drops frames that arrive after a result has already been returned.
        if (picture == null || isFinishing()) {
            return;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        // RGBLuminanceSource takes packed ARGB ints, so the bitmap's pixels are copied into an
        // array with a stride of one row.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
            // Stopping first keeps later frames from being decoded again while the screen closes.
            cameraView.stopPreview();
            Intent intent = new Intent();
            intent.putExtra("codeScanResult", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (ReaderException e) {
            // NotFoundException is a ReaderException, so it must be caught first. Other reader
            // failures, such as checksum or format errors, are logged at debug level and the next
            // frame is tried.
            logger.debug(e.getMessage(), e);
        } finally {
            // reset clears the reader's state between frames, whether or not a code was found.
            reader.reset();
        }
    }
}

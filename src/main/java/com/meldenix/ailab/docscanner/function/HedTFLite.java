/*
 * Runs a TensorFlow Lite model from the app assets on a bitmap to find a four-corner region.
 * create maps the model, builds the Interpreter and allocates the pixel array and direct float
 * input buffer. Every recognizeImage call reuses these, so they are shared state between calls.
 * recognizeImage fills that buffer from the bitmap and runs the model into a 192x160
 * single-channel output. It scales the output to bytes, hands them to JNIUtil.getIDDataRect and
 * wraps the eight returned coordinates in a RectInfo. close releases the interpreter.
 */
package com.meldenix.ailab.docscanner.function;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.meldenix.ailab.docscanner.jni.JNIUtil;
import com.meldenix.ailab.docscanner.utils.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

// 定义语义分割类，这里使用hed语义分割
public class HedTFLite {

    private static final String TAG = "HedTFLite";
    // 模型文件
    private static final String MODEL_FILE = "hed_3xblock_strides2_192x160_2xconv_widerAndDeeper.tflite";

    // Number of channels in each pixel.
    private static final int BUFFER_AISLE = 3;

    // Number of bytes in each float.
    private static final int BUFFER_PERCH = 4;

    // Preallocated buffers for storing image data in.
    private int[] intValues;

    // 模型输入尺寸
    public static final int INPUT_W = 160;
    public static final int INPUT_H = 192;

    // 模型输入Buffer予以内存
    private ByteBuffer imgDataFloat = null;

    // 解析器
    private Interpreter tfLite;

    /**
     * Returns null when the model asset cannot be mapped; otherwise the interpreter and buffers
     * are ready. The input buffer is 3 * 4 * 160 * 192 = 368,640 bytes, one float per channel per
     * pixel.
     */
    public static HedTFLite create(AssetManager assetManager) {
        HedTFLite d = new HedTFLite();
        MappedByteBuffer modelFile = loadModelFile(assetManager);
        // 加载模型出错
        if (modelFile == null) {
            return null;
        }
        d.tfLite = new Interpreter(modelFile);

        d.intValues = new int[INPUT_W * INPUT_H];

        d.imgDataFloat = ByteBuffer.allocateDirect(BUFFER_AISLE * BUFFER_PERCH * INPUT_W * INPUT_H);
        d.imgDataFloat.order(ByteOrder.nativeOrder());

        return d;
    }

    /**
     * Maps only the asset's byte range, from its start offset for its declared length, because the
     * asset descriptor can point into a larger file. The mapping stays valid after the try block
     * closes the stream and descriptor. Any IOException is logged and yields null.
     */
    private static MappedByteBuffer loadModelFile(AssetManager assetManager) {
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(MODEL_FILE);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException e) {
            LogUtils.e(TAG, e.toString());
            return null;
        }
    }

    private void convertBitmapToFloatBuffer(Bitmap bitmap) {
        if (imgDataFloat == null) {
            imgDataFloat = ByteBuffer.allocateDirect(BUFFER_AISLE * BUFFER_PERCH * INPUT_W * INPUT_H);
            imgDataFloat.order(ByteOrder.nativeOrder());
        } else {
            imgDataFloat.clear();
        }

        // Reads the bitmap row by row with its own width as stride. The loops below walk intValues
        // in that same order over 160 * 192 = 30,720 pixels.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        // Convert the image to floating point.
        int pixel = 0;
        for (int i = 0; i < INPUT_H; ++i) {
            for (int j = 0; j < INPUT_W; ++j) {
                final int val = intValues[pixel++];
                // Stops writing once the buffer's limit is reached; the buffer holds exactly three
                // floats for each of those pixels.
                if (imgDataFloat.remaining() > 0) {
                    // BGR
                    imgDataFloat.putFloat((float) (((val) & 0xFF) - 103.939));
                    imgDataFloat.putFloat((float) (((val >> 8) & 0xFF) - 116.779));
                    imgDataFloat.putFloat((float) (((val >> 16) & 0xFF) - 123.68));
                }
            }
        }
    }

    public RectInfo recognizeImage(Bitmap bmp) {
        try {
            float[][][] result = new float[INPUT_H][INPUT_W][1];
            Map<Integer, Object> outputMap = new HashMap<>();
            outputMap.put(0, result);

            // The array holds the same buffer object that convertBitmapToFloatBuffer fills next,
            // so filling it after this line still feeds the model.
            Object[] inputs = {imgDataFloat};
            // 预测
            convertBitmapToFloatBuffer(bmp);

            tfLite.runForMultipleInputsOutputs(inputs, outputMap);

            byte[] imgData = new byte[INPUT_W * INPUT_H];
            int pixelIndex = 0;
            for (int i = 0; i < INPUT_H; ++i) {
                for (int j = 0; j < INPUT_W; ++j) {
                    // Output values are scaled to 0..255 and narrowed; e.g. 0.8 gives 204, stored
                    // as byte -52, whose unsigned value is 204.
                    imgData[pixelIndex++] = (byte) (result[i][j][0] * 255f);
                }
            }
            float[] points = new float[8];
            // The native call receives height before width and fills points with four x,y pairs;
            // false means no region was found, so null is returned.
            boolean isValid = JNIUtil.getIDDataRect(imgData, INPUT_H, INPUT_W, points);
            if (!isValid) {
                return null;
            }
            return new RectInfo(bmp.getWidth(), bmp.getHeight(), points);
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
            return null;
        }
    }

    private Bitmap createBitmap(float[][][] result) {
        Bitmap mask;

        byte[] imgData = new byte[INPUT_W * INPUT_H * BUFFER_PERCH];
        int pixelIndex = 0;
        for (int i = 0; i < INPUT_H; ++i) {
            for (int j = 0; j < INPUT_W; ++j) {
                // Each output value becomes a grey RGBA pixel; the fourth byte, -1, is 0xFF, so
                // every pixel is opaque.
                byte val = (byte) (result[i][j][0] * 255f);
                imgData[pixelIndex++] = val;
                imgData[pixelIndex++] = val;
                imgData[pixelIndex++] = val;
                imgData[pixelIndex++] = -1;
            }
        }

        mask = Bitmap.createBitmap(INPUT_W, INPUT_H, Bitmap.Config.ARGB_8888);
        mask.copyPixelsFromBuffer(ByteBuffer.wrap(imgData));
        return mask;
    }

    /**
     * Copies the first element of shot_ctr into a flat array, in index order over its three inner
     * dimensions. The result has cellSize * 500 slots, and slots past the copied values stay zero.
     */
    private float[] ctrArray(float[][][][] shot_ctr, int cellSize) {
        float[] shot_ctr3d = new float[cellSize * 500];
        int pos = 0;
        for (int i = 1; i <= shot_ctr[0].length; i++) {
            for (int j = 1; j <= shot_ctr[0][0].length; j++) {
                for (int k = 1; k <= shot_ctr[0][0][0].length; k++) {
                    shot_ctr3d[pos] = shot_ctr[0][i - 1][j - 1][k - 1];
                    pos += 1;
                }
            }
        }
        return shot_ctr3d;
    }

    public void close() {
        // The null check covers an instance whose interpreter was never set.
        if (tfLite != null) {
            tfLite.close();
        }
    }

}

/*
 * Static helpers that encode bitmaps to PNG or JPEG bytes, optionally lowering JPEG quality to
 * meet a size limit, decode bytes back, and convert between Bitmap and raw 3-byte-per-pixel BGR
 * buffers. getRecognizeImage also records the scale factors it used in public static fields, which
 * all callers share. Private helpers join bitmaps side by side or stacked, folding any number of
 * them pairwise.
 */
package com.meldenix.ailab.docscanner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * Written by each getRecognizeImage call and read by anyone afterwards, so they reflect only
     * the most recent scaling.
     */
    public static float scaleWidth;
    public static float scaleHeight;
    private static final String TAG = "BitmapUtils";


    public static byte[] bitmapBytesPNG(Bitmap bm) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] bitmapBytesJPEG(Bitmap bm) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] compressImageByteJPEG(Bitmap bm, int kb) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = 100;
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        // Integer division floors the size: 125,000 bytes is 122 KB, so with kb = 120 quality
        // drops to 95 and the bitmap is encoded again.
        while (bos.toByteArray().length / 1024 > kb) {
            // Without the reset each new encoding would be appended to the previous one and the
            // size would only grow.
            bos.reset();
            quality -= 5;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return bos.toByteArray();
    }


    public static byte[] compressImageBytePNG(Bitmap bm, int kb) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = 100;
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        // Same size test as compressImageByteJPEG; PNG ignores quality, so only JPEG shrinks.
        while (bos.toByteArray().length / 1024 > kb) {
            bos.reset();
            quality -= 5;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return bos.toByteArray();
    }

    public static Bitmap byteToBitmapByStream(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeStream(bais, null, null);
    }

    /**
     * Note the order h then w. Example: a 1000x500 bitmap with w = 500 and h = 250 gives
     * scaleWidth = scaleHeight = 0.5.
     */
    public static Bitmap getRecognizeImage(Bitmap bitmap, int h, int w) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        scaleHeight = (float) (h) / height;
        scaleWidth = (float) (w) / width;

        final Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

    }

    public static byte[] bitmapToByte(Bitmap srcBitmap) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        // getPixels fills one packed ARGB int per pixel, row by row with stride w.
        int[] RGBA = new int[w * h];
        srcBitmap.getPixels(RGBA, 0, w, 0, 0, w, h);
        // Alpha is dropped: each pixel becomes three bytes in blue, green, red order.
        byte[] RGB = new byte[RGBA.length * 3];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int src = RGBA[i * w + j];
                // Example: pixel 0xFF112233 becomes bytes 0x33, 0x22, 0x11.
                RGB[i * 3 * w + 3 * j] = (byte) (src & 0xff); // 蓝
                RGB[i * 3 * w + 3 * j + 1] = (byte) ((src & (0xff << 8)) >> 8); // 绿
                RGB[i * 3 * w + 3 * j + 2] = (byte) ((src & (0xff << 16)) >> 16); // 红
            }
        }
        return RGB;
    }


    /**
     * Inverse of bitmapToByte: srcBitmap must hold srcWidth * srcHeight * 3 BGR bytes, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Bitmap byteToBitmap(byte[] srcBitmap, int srcWidth, int srcHeight) {

        byte[] dstArray = new byte[srcWidth * srcHeight * 4];

        for (int i = 0; i < srcHeight; i++) {
            for (int j = 0; j < srcWidth; j++) {
                // Output is R, G, B, A per pixel, the byte order copyPixelsFromBuffer expects for
                // ARGB_8888, so the blue and red bytes swap places here.
                dstArray[i * srcWidth * 4 + j * 4 + 0] = srcBitmap[i * srcWidth * 3 + j * 3 + 2];
                dstArray[i * srcWidth * 4 + j * 4 + 1] = srcBitmap[i * srcWidth * 3 + j * 3 + 1];
                dstArray[i * srcWidth * 4 + j * 4 + 2] = srcBitmap[i * srcWidth * 3 + j * 3 + 0];
                // Every pixel comes out fully opaque, since the input carries no alpha.
                dstArray[i * srcWidth * 4 + j * 4 + 3] = (byte) 0xff;//A
            }
        }
        Bitmap dstBit = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        dstBit.copyPixelsFromBuffer(ByteBuffer.wrap(dstArray));
        return dstBit;
    }


    /**
     * Tell createBitmapForMix on which side of the first bitmap the second one goes.
     */
    private final static int LEFT = 0;
    private final static int RIGHT = 1;
    private final static int TOP = 2;
    private final static int BOTTOM = 3;

    // Pads the bitmap horizontally with a white strip up to standardWidth
    private static Bitmap createBitmap(Bitmap bitmap, int standardWidth, int position) {
        // standardWidth must exceed the bitmap's width, because Bitmap.createBitmap rejects a
        // width of zero or less.
        Bitmap bitmapTemp = Bitmap.createBitmap(standardWidth - bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        for (int h = 0; h < bitmapTemp.getHeight(); h++) {
            for (int w = 0; w < bitmapTemp.getWidth(); w++) {
                bitmapTemp.setPixel(w, h, Color.WHITE);
            }
        }
        // The white strip is placed on the side given by position, for example on the left for
        // LEFT.
        return mixBitmaps(position, bitmap, bitmapTemp);
    }

    /**
     * Folds from the left: with three bitmaps, the first two are joined and that result is joined
     * with the third, all at the same position.
     */
    private static Bitmap mixBitmaps(int mixPosition, Bitmap... bitmaps) {
        if (bitmaps.length <= 0) {
            return null;
        }
        if (bitmaps.length == 1) {
            // A single bitmap is returned as is, not copied.
            return bitmaps[0];
        }

        Bitmap bitmapTmp = bitmaps[0];
        for (int i = 1; i < bitmaps.length; i++) {
            bitmapTmp = createBitmapForMix(bitmapTmp, bitmaps[i], mixPosition);
        }

        return bitmapTmp;
    }

    private static Bitmap createBitmapForMix(Bitmap src, Bitmap dst, int position) {
        // A null src makes the result null and every later fold step then returns null too.
        if (src == null) {
            return null;
        }
        if (dst == null) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();
        Bitmap newBitmap = null;
        // For LEFT, dst sits at x = 0 and src is shifted right by dstWidth; a 100x50 src and 30x80
        // dst give a 130x80 bitmap with src starting at x = 30.
        if (position == LEFT) {
            newBitmap = Bitmap.createBitmap(srcWidth + dstWidth, Math.max(srcHeight, dstHeight), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(src, dstWidth, 0, null);
            canvas.drawBitmap(dst, 0, 0, null);
        } else if (position == RIGHT) {
            newBitmap = Bitmap.createBitmap(dstWidth + srcWidth, Math.max(srcHeight, dstHeight), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(src, 0, 0, null);
            canvas.drawBitmap(dst, srcWidth, 0, null);
        } else if (position == TOP) {
            newBitmap = Bitmap.createBitmap(Math.max(srcWidth, dstWidth), srcHeight + dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(src, 0, dstHeight, null);
            canvas.drawBitmap(dst, 0, 0, null);
        } else if (position == BOTTOM) {
            newBitmap = Bitmap.createBitmap(Math.max(srcWidth, dstWidth), dstHeight + srcHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(src, 0, 0, null);
            canvas.drawBitmap(dst, 0, srcHeight, null);
        }
        // Any position other than the four constants leaves this null.
        return newBitmap;
    }
}

/*
 * Drives a legacy android.hardware.Camera into this TextureView and keeps two things in step. One
 * is the display orientation, derived from the camera's sensor angle and the window or device
 * rotation. The other is the view transform that crops the stretched texture. startPreview opens
 * the camera, picks the largest preview size and attaches the surface texture, either at once or
 * later in onSurfaceTextureAvailable, whichever is ready second. previewSize, displayOrientation
 * and fitStyle are read by both applyTransform and takePreviewPicture, so the bitmap built from a
 * frame matches the region shown on screen. setBackCamera must run before startPreview.
 */
package com.meldenix.ailab.docscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.meldenix.ailab.docscanner.utils.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of an android.hardware.Camera. The camera opens on startPreview and closes on
 * closeCamera; each preview frame (NV21, the camera's preview size) goes to the preview callback.
 */
@SuppressWarnings("deprecation")
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraTextureView";

    /**
     * The preview fills the view and what overflows it is cut off; any other style stretches the
     * whole preview over the view.
     */
    public static final int FIT_CENTER_CROP = 3;

    /**
     * Index passed to Camera.open; it stays -1 until setBackCamera finds a back-facing camera, and
     * startPreview opens nothing while it is negative.
     */
    private int cameraId = -1;
    private Camera camera;
    /**
     * The size the camera actually uses, read back after setting it; null while the camera is
     * closed, so takePreviewPicture returns null and applyTransform resets to identity.
     */
    private Camera.Size previewSize;
    private int fitStyle;
    private Camera.PreviewCallback previewCallback;
    private OrientationEventListener orientationListener;
    /**
     * A Surface.ROTATION_* index from 0 to 3; setDisplayOrientation multiplies it by 90 to get
     * degrees.
     */
    private int windowRotation = Surface.ROTATION_0;
    /**
     * Clockwise degrees (0, 90, 180 or 270) last given to the camera; the crop transform and the
     * frame-to-bitmap mapping both read it, so they agree.
     */
    private int displayOrientation;

    public CameraTextureView(Context context) {
        this(context, null);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Picks the first back-facing camera; without one, startPreview opens nothing.
     */
    public void setBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                return;
            }
        }
    }

    public void setFitStyle(int fitStyle) {
        this.fitStyle = fitStyle;
        // The transform is redone at once, so a style change also applies to a preview that is
        // already showing.
        applyTransform();
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        // The field is kept even with no camera open, because startPreview installs it again after
        // stopPreview has cleared it on the camera.
        this.previewCallback = previewCallback;
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * When enabled, the device's rotation (from its orientation sensor) replaces the window
     * rotation in turning the preview upright.
     */
    public void setEnableOrientationListener(boolean enable) {
        if (enable && orientationListener == null) {
            orientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation != ORIENTATION_UNKNOWN) {
                        // Rounds the sensor angle to the nearest quarter turn: 100 gives (145 /
                        // 90) % 4 = 1, and 350 gives 395 / 90 = 4, wrapped to 0.
                        setWindowRotation(((orientation + 45) / 90) % 4);
                    }
                }
            };
        }
        if (orientationListener != null) {
            if (enable) {
                orientationListener.enable();
            } else {
                orientationListener.disable();
            }
        }
    }

    /**
     * @param rotation the window's Surface.ROTATION_* value
     */
    public void setWindowRotation(int rotation) {
        this.windowRotation = rotation;
        // With no open camera only the value is stored; startPreview applies it when it opens the
        // camera, since setDisplayOrientation needs a camera.
        if (camera != null) {
            setDisplayOrientation();
        }
    }

    /**
     * What the view shows of an NV21 preview frame: the frame turned upright and, for
     * FIT_CENTER_CROP, cut to the view's proportions. Null when there is no frame of the preview's
     * size.
     */
    public Bitmap takePreviewPicture(byte[] nv21) {
        Camera.Size size = previewSize;
        // NV21 holds a full luma plane plus interleaved chroma for a quarter of the pixels. A
        // 1920x1080 frame therefore needs 1920 * 1080 * 3 / 2 = 3,110,400 bytes, and any shorter
        // array is refused.
        if (nv21 == null || size == null || nv21.length < size.width * size.height * 3 / 2) {
            return null;
        }
        int w = size.width;
        int h = size.height;
        // At 90 or 270 degrees the width and height swap: a 1920x1080 frame turned 90 degrees is
        // 1080 wide and 1920 tall.
        boolean turned = displayOrientation % 180 != 0;
        int rw = turned ? h : w;
        int rh = turned ? w : h;
        int cw = rw;
        int ch = rh;
        if (fitStyle == FIT_CENTER_CROP && getWidth() > 0 && getHeight() > 0) {
            // Compares aspect ratios by cross-multiplying in long, with no division, and cuts the
            // side that is too long for the view. Example: a turned 1080x1920 frame on a 1080x1440
            // view gives 1080 * 1440 = 1,555,200, which is not above 1920 * 1080 = 2,073,600. The
            // height is cut to 1080 * 1440 / 1080 = 1440 rows, centred with cy = (1920 - 1440) / 2
            // = 240.
            if ((long) rw * getHeight() > (long) rh * getWidth()) {
                cw = rh * getWidth() / getHeight();
            } else {
                ch = rw * getHeight() / getWidth();
            }
        }
        int cx = (rw - cw) / 2;
        int cy = (rh - ch) / 2;
        int[] argb = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int rx = cx + x;
                int ry = cy + y;
                int sx;
                int sy;
                // the frame pixel that the turned picture shows at (rx, ry)
                if (displayOrientation == 90) {
                    // For a 4x2 frame turned 90 degrees (2 wide, 4 tall), point (0, 0) reads frame
                    // pixel (0, 1): the top-left of the turned picture is the frame's bottom-left,
                    // as in a clockwise quarter turn.
                    sx = ry;
                    sy = h - 1 - rx;
                } else if (displayOrientation == 180) {
                    sx = w - 1 - rx;
                    sy = h - 1 - ry;
                } else if (displayOrientation == 270) {
                    sx = w - 1 - ry;
                    sy = rx;
                } else {
                    sx = rx;
                    sy = ry;
                }
                // The luma plane comes first, one byte per pixel in row order; & 0xff undoes
                // Java's signed bytes.
                int luma = nv21[sy * w + sx] & 0xff;
                // Chroma starts after the w*h luma bytes. Each chroma row serves two pixel rows
                // and each byte pair serves two columns, so sy >> 1 picks the row and sx & ~1
                // rounds x down to the pair's even start.
                int uv = w * h + (sy >> 1) * w + (sx & ~1);
                // In NV21 the V byte comes before U in each pair; both are centred on 128.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Full-range YUV-to-RGB factors; clamp pins each channel to 0..255 and truncates
                // it before it is packed into an opaque ARGB int.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * cw + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, cw, ch, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    /**
     * Opens the camera when it is not open yet, with its largest preview size, and starts the
     * preview.
     */
    public void startPreview() {
        if (camera == null) {
            if (cameraId < 0) {
                LogUtils.e(TAG, "no back camera");
                return;
            }
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                LogUtils.e(TAG, e.toString());
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                // Starts from the first listed size and keeps whichever has the larger pixel area;
                // when two areas are equal, the earlier size stays.
                Camera.Size largest = sizes.get(0);
                for (Camera.Size size : sizes) {
                    if (size.width * size.height > largest.width * largest.height) {
                        largest = size;
                    }
                }
                parameters.setPreviewSize(largest.width, largest.height);
                camera.setParameters(parameters);
            }
            // Read back from the camera rather than taken from the request, because this is the
            // size frames arrive in.
            previewSize = camera.getParameters().getPreviewSize();
            setDisplayOrientation();
            // If the surface texture is not ready yet, onSurfaceTextureAvailable attaches it
            // later; both paths are needed because either the camera or the surface may come
            // first.
            if (getSurfaceTexture() != null) {
                setPreviewTexture(getSurfaceTexture());
            }
        }
        // Runs on every start, including a restart after stopPreview cleared the callback.
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared before stopping, so no further frames reach the receiver.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void closeCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            // Clearing the size makes takePreviewPicture refuse frames once the camera is closed.
            previewSize = null;
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = windowRotation * 90;
        // Subtracts the window rotation from the sensor angle, adding 360 first to stay within
        // 0..359. A sensor at 90 degrees gives 90 with rotation 0, and (90 - 90 + 360) % 360 = 0
        // with rotation 1.
        displayOrientation = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        applyTransform();
    }

    private void setPreviewTexture(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * The texture stretches the preview over the view; for FIT_CENTER_CROP it is scaled back to its
     * own proportions, enlarged until it covers the view.
     */
    private void applyTransform() {
        Matrix matrix = new Matrix();
        if (fitStyle == FIT_CENTER_CROP && previewSize != null && getWidth() > 0 && getHeight() > 0) {
            boolean turned = displayOrientation % 180 != 0;
            float pw = turned ? previewSize.height : previewSize.width;
            float ph = turned ? previewSize.width : previewSize.height;
            // The larger of the two ratios is the factor that makes the upright preview cover the
            // view on both axes.
            float scale = Math.max(getWidth() / pw, getHeight() / ph);
            // The texture is already stretched to the view, so each axis is scaled by its covered
            // size over the view size, around the view's centre. Example: an upright 1080x1920
            // preview on a 1080x1440 view gives scale max(1, 0.75) = 1, so x stays 1 and y becomes
            // 1920/1440 ≈ 1.33. That matches the middle 1440 rows takePreviewPicture keeps.
            matrix.setScale(pw * scale / getWidth(), ph * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        }
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The crop depends on the view's size, which is zero before layout, so it is recomputed on
        // each size change.
        applyTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            // Attaches only when startPreview has already opened the camera; otherwise
            // startPreview attaches the surface itself.
            setPreviewTexture(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

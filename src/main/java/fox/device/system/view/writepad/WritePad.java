/*
 * Signature pad drawn on a SurfaceView: touch moves build a Path of smoothed curves and repaint
 * the surface with the finished strokes plus the live one. Lifting the finger paints the stroke
 * into an off-screen bitmap and empties the Path. That bitmap is resized to the view in
 * onSizeChanged and is what getCacheBitmap hands out, so a stroke still being drawn is not in it.
 */
package fox.device.system.view.writepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fox.core.util.DisplayUtil;

public class WritePad extends SurfaceView {
    private float mX, mY;
    private Paint paint;
    private Path path;
    private Bitmap cacheBitmap = null;
    private Canvas cacheCanvas = null;
    private Rect refreshRect = new Rect();
    private SurfaceHolder sfh;

    /**
     * 初始SurfaceView对象
     * 
     * @param context
     */
    public WritePad(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        int w = DisplayUtil.getScreenWidth();
        int h = DisplayUtil.getScreenHeight();
        int baseStrokeWidth = 6;
        int baseScreenSize = 800;
        if (w > h) {
            h = w;
        }
        // Stroke width scales with the longer screen side at 6 px per 800 px, so a 1920 px side
        // gives 1920*6/800 = 14.4.
        paint.setStrokeWidth((float) (h * baseStrokeWidth / (double) baseScreenSize));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        path = new Path();

        // A 1x1 white placeholder keeps cacheCanvas usable before layout; onSizeChanged copies it
        // into the real bitmap and recycles it.
        cacheBitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        cacheCanvas.drawColor(Color.WHITE);
        sfh = getHolder();
        // The surface is placed above the window, and its translucent format lets it blend with
        // what lies under it.
        setZOrderOnTop(true);
        sfh.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        canvas.drawColor(Color.WHITE);
        if (cacheBitmap != null) {
            // Old content is drawn at the origin, so growing keeps it and shrinking crops its
            // right and bottom edges.
            canvas.drawBitmap(cacheBitmap, 0, 0, paint);
            cacheBitmap.recycle();
        }
        cacheBitmap = bmp;
        cacheCanvas = canvas;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                path.moveTo(x, y);
                mX = x;
                mY = y;
                // 刷新范围
                refreshRect.set((int)x, (int)y, (int)x, (int)y);
                invalidate();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                // Moves under 3 px on both axes leave the path alone but still repaint. Each
                // accepted point curves from the last point, used as control, to the midpoint:
                // going from (10,10) to (20,30) ends the curve at (15,20).
                if (dx >= 3 || dy >= 3) {
                    float cx = (x + mX) / 2;
                    float cy = (y + mY) / 2;
                    // 二次贝塞尔
                    path.quadTo(mX, mY, cx, cy);
                    mX = x;
                    mY = y;
                }
                drawCanvas();
                refreshRect.set(refreshRect.left, refreshRect.top, (int) x, (int) y);
                invalidate(refreshRect);
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Commits the stroke to the cache; after the reset the next touch down starts a
                // fresh path.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                invalidate();
            }
        }
        return true;
    }

    private void drawCanvas() {
        Canvas canvas = null;
        try {
            // lockCanvas gives null while the surface is not ready, and then nothing is drawn or
            // posted; exceptions are ignored, and a canvas that was obtained is still unlocked.
            canvas = sfh.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.WHITE);
                if (cacheBitmap != null) {
                    canvas.drawBitmap(cacheBitmap, 0, 0, paint);
                }
                canvas.drawPath(path, paint);
            }
        } catch (Exception e) {
        } finally {
            if (canvas != null) {
                sfh.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 清除画板
     */
    public void clear() {
        if (cacheCanvas == null) {
            return;
        }
        // The path must be reset too, or the live stroke would be repainted over the white cache.
        path.reset();
        cacheCanvas.drawColor(Color.WHITE);
        drawCanvas();
    }

    /**
     * 获取签名的图片
     * @return
     */
    public Bitmap getCacheBitmap() {
        return this.cacheBitmap;
    }
}

/*
 * Draws a camera-style mask: a shade over the whole view with a hollow rectangle, rounded
 * rectangle or circle cut out of it. It adds an outline around the hollow, an optional second
 * outline inset from it, and optional text below. onMeasure takes the view size and, through
 * initView and initRect, derives the hollow rectangle, the inset rectangle, the circle and the
 * shade path from the view width and orientation. onDraw only paints these shapes. Draw style and
 * orientation reach the shade path only at the next initRect.
 */
package com.meldenix.ailab.docscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.meldenix.ailab.docscanner.R;

public class HollowView extends View {
    /**
     * Static, so it applies to every instance. While it is true, the inset outline is not drawn.
     */
    public static boolean hideSuccessOutline = true;

    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    private Paint paint;

    private int viewWidth;
    private int viewHeight;

    /**
     * Colours are read from resources in field initializers, which run after View's constructor
     * and can therefore use its resources.
     */
    private int shadeColor = getResources().getColor(R.color.shade);
    private int lineColor = getResources().getColor(R.color.white);
    private int lineSuccessColor = getResources().getColor(R.color.black);
    private int lineWidth;
    private RectF rect;
    private RectF rectSuccess;
    private static final int DEFAULT_RECT_WIDTH = 255;
    private static final int DEFAULT_RECT_HEIGHT = 255;

    private Path outerPath;
    private static final int DEFAULT_LINE_WIDTH = 3;
    /**
     * Corner radius in raw pixels, not converted from dp.
     */
    private static final int ROUND_RECT_RADIUS = 10;
    public static final int DRAW_TYPE_RECT = 0;
    public static final int DRAW_TYPE_ROUND_RECT = 1;
    public static final int DRAW_TYPE_CIRCLE = 2;

    /**
     * In onDraw, any value other than RECT and CIRCLE draws as a rounded rectangle.
     */
    public int drawStyle = DRAW_TYPE_RECT;

    private int rectWidth;
    private int rectHeight;
    /**
     * VERTICAL gives a tall hollow, and any other value takes the landscape branch in initRect.
     */
    public int orientation = HORIZONTAL;

    public int getDrawStyle() {
        return drawStyle;
    }

    public void setDrawStyle(int drawStyle) {
        this.drawStyle = drawStyle;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private int circleCenterX;
    private int circleCenterY;
    private int circleRadius;
    private String text;
    private Paint textPaint;
    private float pop;

    public HollowView(Context context) {
        this(context, null);
    }

    public HollowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HollowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only an exact size is taken from the spec. Otherwise the current size is kept, which is
        // 0 before the first layout; in that case initView does nothing and the measured size is
        // 0.
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        } else {
            viewWidth = getWidth();
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        } else {
            viewHeight = getHeight();
        }

        // Rebuilds the geometry on every measure pass, so the hollow follows size changes.
        initView(viewWidth, viewHeight);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Order matters: the shade is painted after the centre, and the outlines and text go on
        // top of the shade.
        drawCenterBackground(canvas);

        drawOuterBackground(canvas);

        if (drawStyle == DRAW_TYPE_CIRCLE) {
            drawCircle(canvas);
        } else if (drawStyle == DRAW_TYPE_RECT) {
            // The plain outline is drawn in both cases. The inset outline is added only when
            // hideSuccessOutline is false.
            if(hideSuccessOutline)
            {
                drawRect(canvas);
            }
            else
            {
                drawRect(canvas);
                drawRectSuccess(canvas);
            }

        } else {
            if(hideSuccessOutline)
            {
                drawRoundRect(canvas);
            }
            else
            {
                drawRoundRect(canvas);
                drawRoundRectSuccess(canvas);
            }

        }

        if (!TextUtils.isEmpty(text)) {
            drawText(canvas);
        }
        canvas.restore();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
        rectSuccess=new RectF();
        outerPath = new Path();

        // Centred alignment places the text middle on the x passed to drawText, and size 54 is in
        // pixels.
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(8);
        textPaint.setTextSize(54);//设置文字大小
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView(int viewWidth, int viewHeight) {
        // Returns before any sizes are set while the view has no size, so the geometry stays as it
        // was.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        lineWidth = dip2px(getContext(), DEFAULT_LINE_WIDTH);
        rectWidth = dip2px(getContext(), DEFAULT_RECT_WIDTH);
        rectHeight = dip2px(getContext(), DEFAULT_RECT_HEIGHT);
        initRect();
    }

    /**
     * Each draw helper sets its own style, width and colour, because all of them share one Paint
     * and the previous helper leaves it changed.
     */
    private void drawCenterBackground(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(android.R.color.transparent));
        // Here any style other than RECT and ROUND_RECT fills the circle.
        if (drawStyle == DRAW_TYPE_RECT) {
            canvas.drawRect(rect, paint);
        } else if (drawStyle == DRAW_TYPE_ROUND_RECT) {
            canvas.drawRoundRect(rect, ROUND_RECT_RADIUS, ROUND_RECT_RADIUS, paint);
        } else {
            canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);
        }
        canvas.restore();
    }

    private void drawOuterBackground(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shadeColor);
        canvas.drawPath(outerPath, paint);
        canvas.restore();
    }

    private void drawRect(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineColor);
        canvas.drawRect(rect, paint);
        canvas.restore();

    }

    private void drawRoundRect(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineColor);
        canvas.drawRoundRect(rect, ROUND_RECT_RADIUS, ROUND_RECT_RADIUS, paint);
        canvas.restore();
    }

    /**
     * Strokes the inset rectangle, which sits 6 px inside the main outline, in the success colour.
     */
    private void drawRectSuccess(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineSuccessColor);
        canvas.drawRect(rectSuccess, paint);
        canvas.restore();

    }

    private void drawRoundRectSuccess(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineSuccessColor);
        canvas.drawRoundRect(rectSuccess, ROUND_RECT_RADIUS, ROUND_RECT_RADIUS, paint);
        canvas.restore();
    }

    private void drawCircle(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(lineColor);
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);
        canvas.restore();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initRect() {
        // Every size comes from the view width only, and the view height bounds only the shade.
        // Example at width 1000: vertical gives left 180, top 330, right 820 and bottom 330 + 640
        // / 0.68 ≈ 1271; horizontal gives left 83, top 430, right 917 and bottom 430 + 834 × 0.68
        // ≈ 997.
        if (orientation == VERTICAL) {
            rect.left = viewWidth * 0.18f;
            rect.top = viewWidth * 0.33f;
            rect.right = viewWidth - rect.left;
            rect.bottom = rect.top + (rect.right - rect.left) / 0.68f;
        } else {
            rect.left = viewWidth * 0.083f;
            rect.top = viewWidth * 0.43f;
            rect.right = viewWidth - rect.left;
            rect.bottom = rect.top + (rect.right - rect.left) * 0.68f;
        }

        // Inset by 6 raw pixels on each side, not by dp.
        rectSuccess.left = rect.left + 6;
        rectSuccess.top = rect.top + 6;
        rectSuccess.right = rect.right - 6;
        rectSuccess.bottom = rect.bottom - 6;

        // The circle is centred on the rectangle with half the longer side as its radius, so it
        // spans the long dimension and overhangs the short one. Landscape at width 1000 gives
        // radius 417.
        circleCenterX = (int) (rect.left + rect.width() / 2);
        circleCenterY = (int) (rect.top + rect.height() / 2);
        if (rect.width() > rect.height()) {
            circleRadius = (int) (rect.width() / 2);
        } else {
            circleRadius = (int) (rect.height() / 2);
        }
        // the shade covers the whole view except the hollow shape
        outerPath.reset();
        // The hollow shape follows drawStyle as it is at this moment, so a later style change
        // needs another initRect to update the shade.
        if (drawStyle == DRAW_TYPE_CIRCLE) {
            outerPath.addCircle(circleCenterX, circleCenterY, circleRadius, Path.Direction.CW);
        } else if (drawStyle == DRAW_TYPE_RECT) {
            outerPath.addRect(rect, Path.Direction.CW);
        } else {
            outerPath.addRoundRect(rect, ROUND_RECT_RADIUS, ROUND_RECT_RADIUS, Path.Direction.CW);
        }
        // The hollow shape and the full view rectangle are wound in opposite directions. Under the
        // default non-zero fill the hollow has winding zero and stays unpainted.
        outerPath.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CCW);

    }

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25 + 0.5 = 8.75, truncated to 8.
        return (int) (dipValue * scale + 0.5f);
    }

    public int getShadeColor() {
        return shadeColor;
    }

    /**
     * None of the setters calls invalidate(), so changes appear at the next redraw.
     */
    public void setShadeColor(int shadeColor) {
        this.shadeColor = shadeColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineSuccessColor() {
        return lineSuccessColor;
    }

    public void setLineSuccessColor(int lineSuccessColor) {
        this.lineSuccessColor = lineSuccessColor;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setRectWidth(int rectWidth) {
        // Recomputes from the stored view width. Before the first measure that width is 0, so
        // every edge of the hollow becomes 0.
        this.rectWidth = rectWidth;
        initRect();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        initRect();
    }

    /**
     * Returns the live object, so changing it moves the outline and text at the next draw, but not
     * the shade or the circle.
     */
    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect, float pop) {
        // Replaces only the object. The inset rectangle, circle and shade keep the old geometry
        // until initRect runs, and initRect then overwrites the new object with values from the
        // view width.
        this.rect = rect;
        this.pop = pop;
    }

    private void drawText(Canvas canvas) {
        // The baseline sits below the rectangle by a tenth of its shorter side. Landscape at width
        // 1000 gives about 997 + 57 = 1054.
        double textY = rect.bottom + Math.min(rect.width(), rect.height()) * 0.1;
        canvas.drawText(text, rect.centerX(), (float) textY, textPaint);
    }

    public void setText(String text) {
        // Null or empty text makes onDraw skip the text.
        this.text = text;
    }
}

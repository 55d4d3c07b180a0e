/*
 * Draws a progress bar as a filled rectangle from the left edge, as wide as the given percentage
 * of the view. The size is taken from onSizeChanged, and each setProgress call redraws the view.
 */
package fox.ninetales.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class FXProgressView extends View {

    private Paint mPaint;

    private int mWidth;
    private int mHeight;

    private int progress;

    public FXProgressView(Context context) {
        this(context, null);
    }

    public FXProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FXProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10f);
        mPaint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.mWidth = w;
        this.mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer arithmetic with no clamping: a 300px view at progress 45 draws 300*45/100 =
        // 135px, and values above 100 or below 0 are passed through as they are.
        int width = mWidth * progress / 100;
        canvas.drawRect(0,0, width, mHeight, mPaint);

        super.onDraw(canvas);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setColor(int color) {
        // No invalidate is issued here, so a new color shows only on the next redraw, such as the
        // one setProgress triggers.
        mPaint.setColor(color);
    }
}

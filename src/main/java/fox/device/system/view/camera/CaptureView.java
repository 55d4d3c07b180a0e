/*
 * Draws a stroked frame along the view's edges while a flag allows it; the setter flips the flag
 * and asks for a redraw, and onDraw reads the flag each time.
 */
package fox.device.system.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fox.device.system.R;

/**
 * Lies over the camera's preview and draws the capture border around it, unless hidden.
 */
public class CaptureView extends View {

	private final Paint paint = new Paint();

	private boolean captureBorderVisible = true;

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// Four density-independent pixels, so at density 2 the stroke is 8 px.
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		paint.setColor(context.getResources().getColor(R.color.border_color));
	}

	public void setCaptureBorderVisible(boolean visible) {
		captureBorderVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (captureBorderVisible) {
			// A stroke is centred on the rectangle's edge, so insetting by half its width keeps
			// the outer side on the view's bounds.
			float inset = paint.getStrokeWidth() / 2;
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
		}
	}
}

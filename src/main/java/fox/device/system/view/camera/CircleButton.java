package fox.device.system.view.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The record screen's round button: shows its state's picture, turned upright as the phone turns.
 */
public class CircleButton extends ImageView {

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Turns the picture by that many degrees clockwise.
	 */
	public void rotate(int degrees) {
		setRotation(degrees);
	}
}

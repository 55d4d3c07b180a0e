package fox.ninetales.app.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A fragment's root view. Its fraction is its horizontal offset in widths, which the
 * fox_ninetales animators animate: 1 lies one width to the right, -1 one width to the left.
 */
public class FXFractionRelativeLayout extends RelativeLayout {

	private float fraction;

	public FXFractionRelativeLayout(Context context) {
		super(context);
	}

	public float getFraction() {
		return fraction;
	}

	public void setFraction(float fraction) {
		this.fraction = fraction;
		setTranslationX(getWidth() * fraction);
	}
}

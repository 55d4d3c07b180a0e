package fox.device.system.view.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes from the smallest: by width, then by height.
 */
@SuppressWarnings("deprecation")
public class CameraSizeComparator implements Comparator<Camera.Size> {

	@Override
	public int compare(Camera.Size a, Camera.Size b) {
		return a.width != b.width ? a.width - b.width : a.height - b.height;
	}
}

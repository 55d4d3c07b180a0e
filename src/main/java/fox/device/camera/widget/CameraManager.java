package fox.device.camera.widget;

import android.hardware.Camera;

import fox.device.camera.CameraDirection;
import fox.device.camera.FlashLightStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera the camera screen shows: the one facing the way asked for (else the first), and its
 * flash (on: it fires for each picture).
 */
@SuppressWarnings("deprecation")
public class CameraManager {

	/**
	 * The flash light states (FlashLightStatus names) the open camera can't take.
	 */
	public static final List<String> mFlashLightNotSupport = new ArrayList<String>();

	private Camera camera;

	private int cameraId;

	public Camera open(CameraDirection direction) {
		int facing = direction == CameraDirection.CAMERA_FRONT
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
				break;
			}
		}
		camera = Camera.open(cameraId);
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		mFlashLightNotSupport.clear();
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
			mFlashLightNotSupport.add(FlashLightStatus.LIGHT_ON.name());
		}
		return camera;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setFlashLight(FlashLightStatus status) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(status == FlashLightStatus.LIGHT_ON
				? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}

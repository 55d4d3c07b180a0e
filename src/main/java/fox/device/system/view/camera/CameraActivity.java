/*
 * Reads its settings from the intent in onCreate; the preview surface's callbacks then drive open,
 * preview and release, so the camera lives only while the surface does. A shutter click goes to
 * takePicture, then to save on the camera's callback, then to done or to another preview. The
 * camera field, set by open and nulled on release or failure, gates the shutter and light buttons;
 * pictures collects the paths that done returns.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fox.core.resource.FileAccessor;
import fox.core.util.TempFileGenerator;
import fox.device.camera.CameraDirection;
import fox.device.camera.FlashLightStatus;
import fox.device.camera.utils.UIUtils;
import fox.device.camera.widget.CameraManager;
import fox.device.system.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's camera screen, as CameraDevice opens it: camera_iv_take takes a picture into "path".
 * In burstShot mode it takes several, up to maxNum, each into the next of "pathList" or a new
 * file in the folder "path", until count is clicked. The picture is the largest size the camera
 * has within maxWidth x maxHeight (a square of the largest size's longer side times scale when
 * neither is given) and at least minWidth x minHeight, else its smallest. Answers RESULT_OK with
 * the pictures' paths ("deviceResult"); back (camera_iv_back too) cancels.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

	private static Logger logger = LoggerFactory.getLogger(CameraActivity.class);

	private static final String BURST_SHOT = "burstShot";

	private final CameraManager cameraManager = new CameraManager();

	/**
	 * Absolute paths saved so far, in order; its size is the index for the next burst file and the
	 * number shown on count.
	 */
	private final ArrayList<String> pictures = new ArrayList<String>();

	private Camera camera;

	private SurfaceHolder holder;

	private CameraDirection direction;

	private FlashLightStatus light = FlashLightStatus.LIGHT_OFF;

	private boolean burstShot;

	private String path;

	private int maxNum;

	private TempFileGenerator files;

	private TextView count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String orientation = intent.getStringExtra("orientation");
		if ("landscape".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_camera);
		burstShot = BURST_SHOT.equalsIgnoreCase(intent.getStringExtra("mode"));
		direction = intent.getBooleanExtra("front", false) ? CameraDirection.CAMERA_FRONT : CameraDirection.CAMERA_BACK;
		path = intent.getStringExtra("path");
		String[] pathList = intent.getStringArrayExtra("pathList");
		// With a non-empty pathList, maxNum is capped at its length. For example, maxNum 500 with
		// three paths gives 3, so save ends the burst after the third picture.
		maxNum = intent.getIntExtra("maxNum", 500);
		if (pathList != null && pathList.length > 0) {
			maxNum = Math.min(maxNum, pathList.length);
		}
		files = new TempFileGenerator(path, maxNum, pathList);

		holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				open();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Runs on each surface change, attaching the holder again and restarting the
				// preview.
				preview();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				cameraManager.release();
				// Nulled so the shutter and light buttons do nothing until the next open.
				camera = null;
			}
		});
		findViewById(R.id.camera_iv_take).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		findViewById(R.id.camera_iv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.camera_tv_switch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				direction = direction.next();
				// The open camera is released before the next direction is opened, and open then
				// sets size and orientation again for that camera.
				cameraManager.release();
				open();
				preview();
			}
		});
		final TextView lightView = findViewById(R.id.camera_tv_light);
		lightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (camera != null) {
					light = light.next();
					cameraManager.setFlashLight(light);
					lightView.setText(light == FlashLightStatus.LIGHT_ON ? "闪光灯 开" : "闪光灯 关");
				}
			}
		});
		count = findViewById(R.id.count);
		count.setVisibility(burstShot ? View.VISIBLE : View.GONE);
		count.setText("完成 0/" + maxNum);
		count.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	/**
	 * Opens the camera facing the way asked for, with the picture's size and quality, turned as
	 * the screen is; the preview fills the screen's width (or height) at the camera's ratio.
	 */
	private void open() {
		try {
			camera = cameraManager.open(direction);
			Intent intent = getIntent();
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = new ArrayList<Camera.Size>(parameters.getSupportedPictureSizes());
			// Sizes are sorted by CameraSizeComparator; this code takes the last as the largest
			// and the first as the smallest.
			Collections.sort(sizes, new CameraSizeComparator());
			Camera.Size largest = sizes.get(sizes.size() - 1);
			int maxWidth = intent.getIntExtra("maxWidth", -1);
			int maxHeight = intent.getIntExtra("maxHeight", -1);
			int minWidth = intent.getIntExtra("minWidth", -1);
			int minHeight = intent.getIntExtra("minHeight", -1);
			// With no bounds the box is a square: a largest size of 4000x3000 with scale 0.5 gives
			// 2000x2000. One bound alone is copied to the other. Unset minimums stay -1, which
			// every size passes.
			if (maxWidth == -1 && maxHeight == -1) {
				maxWidth = maxHeight = (int) (Math.max(largest.width, largest.height) * intent.getDoubleExtra("scale", 1.0));
			} else if (maxWidth == -1) {
				maxWidth = maxHeight;
			} else if (maxHeight == -1) {
				maxHeight = maxWidth;
			}
			// The smallest size is kept when none fits; otherwise each fitting size overwrites the
			// one before, so the final fitting one in sort order wins.
			Camera.Size picture = sizes.get(0);
			for (Camera.Size size : sizes) {
				if (size.width >= minWidth && size.height >= minHeight && size.width <= maxWidth && size.height <= maxHeight) {
					picture = size;
				}
			}
			parameters.setPictureSize(picture.width, picture.height);
			parameters.setJpegQuality(intent.getIntExtra("quality", 100));

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraManager.getCameraId(), info);
			// getRotation answers 0 to 3 for quarter turns, so degrees is 0, 90, 180 or 270.
			int degrees = 90 * getWindowManager().getDefaultDisplay().getRotation();
			boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// display turns the preview, and a front camera's is mirrored. With rotation 0, a back
			// camera at 90 gives 90, and a front camera at 270 gives (360 - 270) % 360 = 90, while
			// its JPEG rotation is 270.
			int display = front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
			parameters.setRotation(front ? (info.orientation + degrees) % 360 : display);
			camera.setParameters(parameters);
			camera.setDisplayOrientation(display);

			Camera.Size preview = parameters.getPreviewSize();
			// Preview sizes follow the sensor, so a quarter-turned display swaps the ratio. For
			// example, 1920x1080 at 90 gives 0.5625, so width 1080 gives height 1920, and a screen
			// 1800 high gives 1800 by 1012.
			float ratio = display % 180 == 0 ? preview.width / (float) preview.height : preview.height / (float) preview.width;
			int width = UIUtils.getWidth();
			int height = (int) (width / ratio);
			if (height > UIUtils.getHeight()) {
				height = UIUtils.getHeight();
				width = (int) (height * ratio);
			}
			View container = findViewById(R.id.camera_container);
			ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height;
			container.setLayoutParams(layoutParams);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			cameraManager.release();
			camera = null;
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	private void preview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void takePicture() {
		if (camera == null) {
			return;
		}
		// Only the JPEG callback is given; the preview stops once the picture is taken.
		camera.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				save(data);
			}
		});
	}

	/**
	 * Writes the picture to its file; the last one (each one but in burstShot mode) ends the screen.
	 */
	private void save(byte[] data) {
		try {
			// In burstShot mode the file's index is the number of pictures already saved;
			// otherwise the picture goes to path.
			File file = burstShot ? files.createTmpFile(pictures.size(), "jpeg") : new File(path);
			FileAccessor.getInstance().setRawContentAsBytes(file, data);
			pictures.add(file.getAbsolutePath());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// A write failure ends the screen without returning any paths, even ones saved earlier
			// in a burst.
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		if (!burstShot || pictures.size() >= maxNum) {
			done();
		} else {
			count.setText("完成 " + pictures.size() + "/" + maxNum);
			// Restarts the preview that takePicture stopped, ready for the next shot.
			preview();
		}
	}

	private void done() {
		Intent data = new Intent();
		data.putStringArrayListExtra("deviceResult", pictures);
		// The list is attached even when empty; no pictures answers RESULT_CANCELED, as when count
		// is clicked before any shot.
		setResult(pictures.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
		finish();
	}
}

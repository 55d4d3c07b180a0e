/*
 * Handles the image actions addWatermark and compressImage. Each is parsed from a JSON message and
 * run on its own new thread, so call returns at once and the callback fires from that thread. Both
 * resolve the "path" argument through FileAccessor, require it to be an existing regular file, and
 * report success with a path.
 */
package fox.core.plugins.system;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.resource.FileAccessor;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageNative implements INative {
	
	private static Logger logger = LoggerFactory
			.getLogger(ImageNative.class);

	@Override
	public void call(final String action, final String message, final ICallback callbackContext) {
		// Only thread creation and start can throw here; failures in the work itself are caught
		// inside each worker.
		try {
			if ("addWatermark".equalsIgnoreCase(action)) {
				new Thread() {
					public void run() {
						addWatermark(message, callbackContext);
					}
				}.start();
			} else if ("compressImage".equalsIgnoreCase(action)) {
				new Thread() {
					public void run() {
						compress(message, callbackContext);
					}
				}.start();
			}  
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			callbackContext.callback(ICallback.ERROR, errorMessage);
		}
	}
	
	private void addWatermark(String message, ICallback callback) {
		try {
			JSONObject args = JsonHelper.parser(message);
			
			// The "watermarks" array is required; a missing key throws and is reported as an
			// error.
			JSONArray watermarksValue = args.getJSONArray("watermarks");
			String[] watermarks = new String[watermarksValue.length()];
			for (int i = 0; i < watermarks.length; i++) {
				watermarks[i] = watermarksValue.getString(i);
			}
			// Position defaults to 10,10 and font size to -1 when the keys are absent; these are
			// passed to BitmapUtil unchanged.
			float x = JsonHelper.getValueAsFloat(args, "x", 10);
			float y = JsonHelper.getValueAsFloat(args, "y", 10);
			float fontSize = JsonHelper.getValueAsFloat(args, "fontSize", -1f);
			String path = JsonHelper.getValue(args, "path", "");
			if (path.length() == 0) {
				callback.callback(ICallback.ERROR, "file not exist");
				return;
			}
			File file = FileAccessor.getInstance().getFile(path);
			if (!file.isFile()) {
				callback.callback(ICallback.ERROR, "file not exist");
				return;
			}
			BitmapUtil.addWatermark(file.getAbsolutePath(), watermarks, x, y, fontSize);
			// Reports the path as given, not the resolved absolute path that compress reports.
			callback.callback(ICallback.SUCCESS, path);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}

	private void compress(String message, ICallback callback) {
		try {
			JSONObject args = JsonHelper.parser(message);
			String path = JsonHelper.getValue(args, "path", null);
			if (path == null || path.length() == 0) {
				callback.callback(ICallback.ERROR, "file not exist");
				return;
			}
			File file = FileAccessor.getInstance().getFile(path);
			if (!file.isFile()) {
				callback.callback(ICallback.ERROR, "file not exist");
				return;
			}
			// A missing maxSize defaults to -1, which leaves the file untouched; a missing format
			// defaults to "jpeg".
			int maxSize = JsonHelper.getValueAsInt(args, "maxSize", -1);
			String format = JsonHelper.getValue(args, "format", "jpeg");
			compressImage(file.getAbsolutePath(), maxSize, format);
			// Sent even if compressImage failed, since it logs and swallows its own errors.
			callback.callback(ICallback.SUCCESS, file.getAbsolutePath());
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}

	/**
	 * Compresses the image only when it is larger than the expected size.
	 *
	 * @param path
	 * @param expectedSizeInKB
	 *            target size in KB, -1 skips compression
	 * @param format
	 */
	private void compressImage(String path, int expectedSizeInKB,
			String format) {
		if (expectedSizeInKB == -1) {
			return;
		}
		try {
			// Size in KB as a fraction: a 307200-byte file is 300.0, so with expectedSizeInKB 200
			// it is compressed, and with 300 or more it is left alone.
			double size = new File(path).length() / 1024.0;
			if (size <= expectedSizeInKB) {
				return;
			}
			BitmapUtil.compressImage(path, BitmapUtil.getCompressFormat(format),
					expectedSizeInKB);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}

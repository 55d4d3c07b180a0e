/*
 * Takes pictures for a plugin call, either through the app's own CameraActivity or through the
 * system image-capture intent, and returns each picture as JSON through the caller's ICallback.
 * The call method requests the CAMERA permission first, then hands off to callSystemCamera or
 * callCamera. Each of those builds an Intent from the JSON parameters and registers an
 * FXIntentListener with the platform interface. When the activity returns, the listener releases
 * the shared mutex and, on RESULT_OK, processes pictures on a new thread: an optional location
 * lookup with watermark and EXIF GPS tags, size compression through compressImage, then encryption
 * under the Camera security scope or Base64, before reporting. Default output files for both paths
 * come from the TempFileGenerator built in the constructor.
 */
package fox.device.system.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.plugins.natives.NativeManager;
import fox.core.resource.FileAccessor;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;
import fox.core.util.Mutex;
import fox.core.util.TempFileGenerator;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.camera.CustomCameraAgent;
import fox.device.system.R;
import fox.device.system.view.camera.CameraActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统相机。
 */
public class CameraDevice implements IDevice {

	private static Logger logger = LoggerFactory.getLogger(CameraDevice.class);
	
	/**
	 * Mode value, compared case-insensitively, that makes callCamera collect several pictures and
	 * report them all as a JSON array rather than a single object.
	 */
	private static String BURST_SHOT = "burstShot";
	
	/**
	 * 调用相机互斥锁。
	 */
	private Mutex mutex = new Mutex();
	
	/**
	 * Supplies default picture files under the "camera" subfolder of the configured temp
	 * directory, using the configured circle count.
	 */
	private TempFileGenerator tmpFileGenerator;
	
	private Lock lock = new ReentrantLock();

    /**
     * Formats the current time for the watermark text and the EXIF GPS timestamp; every call's
     * background processing threads share this one instance.
     */
    private SimpleDateFormat sf = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Reads the circle count and temp directory from the main activity's string resources, so the
	 * platform's main activity must exist before this device is constructed; a non-numeric circle
	 * count makes Integer.parseInt throw NumberFormatException.
	 */
	public CameraDevice() {
		Resources res = FXPlatform.getInstance().getMainActivity().getResources();
		int circleCount = Integer.parseInt(
				res.getString(R.string.fox_device_circle_count));
		String tmpDir = res.getString(
				R.string.fox_device_tmp_dir);
		tmpFileGenerator = new TempFileGenerator(tmpDir + "/camera", circleCount);
	}

	/**
	 * Dispatches only from the permission-grant callback. A refusal reports ERROR with a fixed
	 * message, and no camera is opened.
	 */
	@Override
	public void call(final String type, final String action, final String param, final ICallback callbackContext) {
		
		PermissionCallback pc = new PermissionCallback() {
			
			@Override
			public void onPermissionGranted(String[] permissions) {
				// A type of "sys-camera" in any case selects the system capture intent, and action
				// is then ignored. Otherwise action "front", matched exactly, opens the custom
				// camera on the front lens, and every other action opens it on the back lens.
				if("sys-camera".equalsIgnoreCase(type))
					callSystemCamera(param, callbackContext);
				else if("front".equals(action))
					callCamera(param, true, callbackContext);
				else
					callCamera(param, false, callbackContext);
			}
			
			@Override
			public void onPermissionDeclined(String[] permissions) {
				callbackContext.callback(ICallback.ERROR, "无权限访问相机");
			}
		};

		PermissionHelper.requestPermissions(new String[] {
				Manifest.permission.CAMERA
		}, "APP需要赋予访问相机的权限，不开启将无法正常工作！", pc);
	}
	
	/**
	 * Opens the app's CameraActivity with options from the JSON param and reports one picture
	 * object, or a JSON array in burst mode. Only one call runs at a time: the mutex taken here is
	 * released when the activity result arrives, or in the catch below when setup throws.
	 */
	public void callCamera(String param, final boolean front, final ICallback callbackContext) {
		// A second call made while the camera is still open is reported as CANCEL rather than
		// queued.
		if(!mutex.obtain()) {
			logger.debug("重复调用相机:");
			callbackContext.callback(ICallback.CANCEL, "");
			return;
		}
		logger.debug("开始调用相机");
		try {
			JSONObject jsonObj = null;
			if(!JsonHelper.isNullObject(param))
				jsonObj = JsonHelper.parser(param);

			final FXPlatform platform = FXPlatform.getInstance();
			final FXInterface fxi = platform.getInterface();
			// This request code ties the activity result back to the listener passed to fxi.invoke
			// at the end of setup.
			int requestCode = fxi.getRequestCode();
			
			final String mode = JsonHelper.getValue(jsonObj, "mode", "");
			
			final int maxNum = JsonHelper.getValueAsInt(jsonObj, "maxNum", 500);
			
			final String format = JsonHelper.getValue(jsonObj, "format", "jpeg");
			
			String orientation = JsonHelper.getValue(jsonObj, "orientation", "auto");
			
			String path = JsonHelper.getValue(jsonObj, "path", "");
			final String[] pathList = JsonHelper.getValueAsStringArray(jsonObj, "pathList", null);

			// Resolves the output location. With no path, burst mode writes into the generator's
			// root directory and single mode into a new circle temp file for the format. In single
			// mode a given directory gets a new timestamped file inside it, and a given file is
			// used as is. In burst mode a given path is passed on unchanged.
			if(path.length() == 0) {
				if(BURST_SHOT.equalsIgnoreCase(mode)) {
					path = tmpFileGenerator.getRoot().getAbsolutePath();
				} else
					path = tmpFileGenerator.createCircleTmpFile(format).getAbsolutePath();
			} else {
				if(!BURST_SHOT.equalsIgnoreCase(mode)) {
					File tmpFile = FileAccessor.getInstance().getFile(path);
					if(tmpFile.isDirectory())
						path = tmpFileGenerator.createTimeStampTmpFile(
								tmpFile.getAbsolutePath(), format).getAbsolutePath();
					else
						path = tmpFile.getAbsolutePath();
				}
			}
			
			// Clamps quality: values above 100 become 100, and zero or negative values fall back
			// to 30 rather than the default of 100; for example 150 becomes 100 and 0 becomes 30.
			int quality = JsonHelper.getValueAsInt(jsonObj, "quality", 100);
			if(quality > 100)
				quality = 100;
			if(quality <= 0)
				quality = 30;
			
			int maxWidth = JsonHelper.getValueAsInt(jsonObj, "maxWidth", -1);
			int maxHeight = JsonHelper.getValueAsInt(jsonObj, "maxHeight", -1);
			int minWidth = JsonHelper.getValueAsInt(jsonObj, "minWidth", -1);
			int minHeight = JsonHelper.getValueAsInt(jsonObj, "minHeight", -1);
			// Clamps scale the same way: values above 1.0 become 1.0, and zero or negative values
			// become 0.3; for example 2.5 becomes 1.0 and -1 becomes 0.3.
			double scale = JsonHelper.getValueAsDouble(jsonObj, "scale", 1.0);
			if(scale>1.0)
				scale = 1.0;
			if(scale <= 0)
				scale = 0.3;
			
			final boolean base64 = JsonHelper.getValueAsBoolean(jsonObj, "base64", false);
			final boolean watermark = JsonHelper.getValueAsBoolean(jsonObj, "watermark", false);
			// maxSize is in kilobytes, because compressImage compares it with the file length
			// divided by 1024; a value of -1 turns compression off.
			final int maxSize = JsonHelper.getValueAsInt(jsonObj, "maxSize", 2048);
			final boolean location = JsonHelper.getValueAsBoolean(jsonObj, "location", false);
			// Sent to the location action as its "timeout" field when location is requested.
			final long locationTimeout = JsonHelper.getValueAsLong(jsonObj, "locationTimeout", 300);
			

			// Runs when CameraActivity returns. The activity reports picture paths in the
			// "deviceResult" string-list extra, and a missing or empty list is reported as CANCEL.
			final FXIntentListener listener = new FXIntentListener() {

				@Override
				public void handleResult(int requestCode, int resultCode, final Intent data) {
					// Releasing before processing lets a new capture start while this capture's
					// pictures are still being processed on a background thread.
					mutex.release();
					
					final long t1 = System.currentTimeMillis();
					if (resultCode == Activity.RESULT_OK) {
						try {
							// With location requested and a NativeManager present, processing
							// waits for the location action's callback and then runs on its own
							// thread. Otherwise the thread after this block processes at once,
							// without watermark or GPS tags.
							if(location) {
								final String locationAction = platform.getMainActivity().getResources()
										.getString(R.string.fox_device_location_action);
								final NativeManager nm = NativeManager.getInstance();
								JSONObject locationParam = new JSONObject();
								locationParam.put("timeout", locationTimeout);
								if(nm!=null) {
									//处理图片
									final ICallback locationCallback = new ICallback() {
										
										@Override
										public void callback(int code, Object obj) {
											new Thread() {
												public void run() {
													String address = "";
													String timeStamp = sf
															.format(new Date());
													double latitude = -1.0;
													double longitude = -1.0;
													try {
														// A non-success location result, or a parse failure
														// that is only logged, leaves latitude and longitude
														// at -1.0 and the address empty. Watermarking and
														// GPS tagging then still go ahead with those values.
														if (code == ICallback.SUCCESS) {
															JSONObject locationData;
															if (obj instanceof String) {
																locationData = JsonHelper.parser((String) obj);
															} else {
																locationData = (JSONObject) obj;
															}
															latitude = JsonHelper
																	.getValueAsDouble(
																			locationData,
																			"latitude",
																			-1.0);
															longitude = JsonHelper
																	.getValueAsDouble(
																			locationData,
																			"longitude",
																			-1.0);
															address = JsonHelper
																	.getValue(
																			locationData,
																			"addrStr",
																			"");// 地址
														}
													} catch (Exception e) {
														logger.error(
																e.getMessage(), e);
													}
													try {
														//处理图片
														ArrayList<String> list = data.getStringArrayListExtra("deviceResult");
														if (list == null
																|| list.size() == 0) {
															callbackContext.callback(ICallback.CANCEL, "");
														} else {
															JSONArray picArr = new JSONArray();
															FileAccessor fileAccessor = FileAccessor.getInstance();
															SecurityManager sm = SecurityManager.getInstance();
															for(int i=0,size=list.size();i<size;i++) {
																String picPath = list.get(i);
																// The watermark is one line: the address, then
																// "[latitude,longitude]", four spaces and the time.
																// With no fix it reads, for example, "[-1.0,-1.0]"
																// followed by the spaces and the time.
																if (watermark) {//添加水印
																	String[] wmstr = new String[]{
																			address + "[" 
																					+ latitude
																					+ "," 
																					+ longitude
																					+ "]    " + timeStamp};
																	BitmapUtil.addWatermark(picPath,
																			wmstr, -1, -1, -1);
																}
																
																//压缩图片
																compressImage(picPath, maxSize, format);
																//设置图片的GPS等信息
																setGpsInfo(picPath, latitude, longitude, timeStamp);
																
																JSONObject picObj = new JSONObject();
																// When the Camera security scope is active, the file
																// on disk is overwritten with the public cipher's
																// encryption of its bytes. The callback still gets
																// the unencrypted bytes as Base64 together with the
																// path, whatever the base64 option says.
																if(sm.contains(SecurityScope.Camera)) {
																	File picFile = new File(picPath);
																	byte[] content = fileAccessor.getRawContentAsBytes(picFile);
																	byte[] encrypted = sm.getPublicCipher().encrypt(content);
																	fileAccessor.setRawContentAsBytes(picFile, encrypted);
																	picObj.put("base64Data",
																			Base64.encodeToString(content, Base64.NO_WRAP));
																	picObj.put("path", picPath);
																} else {
																	// In this location branch, base64 replaces the path
																	// in the reported object instead of being added
																	// alongside it.
																	if (base64) {
																		File picFile = new File(picPath);
																		picObj.put("base64Data",
																				Base64.encodeToString(
																				fileAccessor.getRawContentAsBytes(picFile),
																						Base64.NO_WRAP));
																	} else
																		picObj.put("path", picPath);
																}
																picArr.put(picObj);
															}
															String callbackData;
															// Burst mode reports the whole array. Single mode
															// reports only the first entry, as a JSON object
															// string, so any further paths are not reported.
															if(BURST_SHOT.equalsIgnoreCase(mode)) {
																callbackData = picArr.toString();
															} else {
																callbackData = picArr.get(0).toString();
															}
															callbackContext.callback(ICallback.SUCCESS, callbackData);
														}
													} catch (Exception e) {
														String errorMsg = e.getMessage();
														logger.error(errorMsg, e);
														callbackContext.callback(ICallback.ERROR, errorMsg);
													} finally {
														if (logger.isDebugEnabled()) {
															logger.debug("图片处理耗时:"
																	+ (System
																			.currentTimeMillis() - t1)
																	+ "ms");
														}
													}
												}
											}.start();
										}
									};
									nm.call(locationAction,
											locationParam.toString(), locationCallback);
									// Returning here leaves processing to the location callback,
									// so the pictures are not also processed by the thread below.
									return;
								}
							}
							//未开启定位或定位服务不可用，处理图片
							new Thread() {
								public void run() {
									try {
										ArrayList<String> list = data.getStringArrayListExtra("deviceResult");
										if (list == null
												|| list.size() == 0) {
											callbackContext.callback(ICallback.CANCEL, "");
										} else {
											JSONArray picArr = new JSONArray();
											FileAccessor fileAccessor = FileAccessor.getInstance();
											SecurityManager sm = SecurityManager.getInstance();
											for(int i=0,size=list.size();i<size;i++) {
												String picPath = list.get(i);
												//压缩图片
												compressImage(picPath, maxSize, format);
												
												JSONObject picObj = new JSONObject();
												if(sm.contains(SecurityScope.Camera)) {
													File picFile = new File(picPath);
													byte[] content = fileAccessor.getRawContentAsBytes(picFile);
													byte[] encrypted = sm.getPublicCipher().encrypt(content);
													fileAccessor.setRawContentAsBytes(picFile, encrypted);
													picObj.put("base64Data",
															Base64.encodeToString(content, Base64.NO_WRAP));
													picObj.put("path", picPath);
												} else {
													// In this branch the path is always reported, and
													// Base64 data is added beside it when requested.
													picObj.put("path", picPath);
													if (base64) {
														File picFile = new File(picPath);
														picObj.put("base64Data",
																Base64.encodeToString(
																fileAccessor.getRawContentAsBytes(picFile),
																Base64.NO_WRAP));
													}
												}
												picArr.put(picObj);
											}
											String callbackData;
											if(BURST_SHOT.equalsIgnoreCase(mode)) {
												callbackData = picArr.toString();
											} else {
												callbackData = picArr.get(0).toString();
											}
											callbackContext.callback(ICallback.SUCCESS, callbackData);
										}
									} catch (Exception e) {
										String errorMsg = e.getMessage();
										logger.error(errorMsg, e);
										callbackContext.callback(ICallback.ERROR, errorMsg);
									} finally {
										if (logger.isDebugEnabled()) {
											logger.debug("图片处理耗时:"
													+ (System.currentTimeMillis() - t1)
													+ "ms");
										}
									}
								}
							}.start();
						} catch (Exception e) {
							String errorMsg = e.getMessage();
							logger.error(errorMsg, e);
							callbackContext.callback(ICallback.ERROR, errorMsg);
						}
					} else if (resultCode == Activity.RESULT_CANCELED) {
						callbackContext.callback(ICallback.CANCEL, "");
						if (logger.isDebugEnabled()) {
							logger.debug("图片处理耗时:"
									+ (System.currentTimeMillis() - t1)
									+ "ms");
						}
					} else {
						callbackContext.callback(ICallback.ERROR, "error");
						if (logger.isDebugEnabled()) {
							logger.debug("图片处理耗时:"
									+ (System.currentTimeMillis() - t1)
									+ "ms");
						}
					}
				}
			};
			
			Activity activity = platform.getMainActivity();
			
			// "auto" is resolved from the main activity's current configuration. Any other
			// orientation value, or a configuration orientation that is neither landscape nor
			// portrait, is passed through unchanged.
			if("auto".equalsIgnoreCase(orientation)) {
				int ori = activity.getResources().getConfiguration().orientation;
				if(ori == Configuration.ORIENTATION_LANDSCAPE)//横屏
					orientation = "landscape";
				else if(ori == Configuration.ORIENTATION_PORTRAIT)//竖屏
					orientation = "portrait";
			}
			
			CustomCameraAgent.init(platform.getContext());
			
			String packageName = platform.getMainActivity().getPackageName();
			Intent cameraIntent = new Intent();
			// The explicit component targets CameraActivity in this app's package directly; the
			// intent action is set to the package name.
			cameraIntent.setComponent(new ComponentName(packageName,
					CameraActivity.class.getName()));
			cameraIntent.setAction(packageName);
			cameraIntent.putExtra("deviceType", "camera");
			cameraIntent.putExtra("mode", mode);
			cameraIntent.putExtra("front", front);
			cameraIntent.putExtra("quality", quality);
			cameraIntent.putExtra("scale", scale);
			cameraIntent.putExtra("maxWidth", maxWidth);
			cameraIntent.putExtra("maxHeight", maxHeight);
			cameraIntent.putExtra("minWidth", minWidth);
			cameraIntent.putExtra("minHeight", minHeight);
			cameraIntent.putExtra("path", path);
			cameraIntent.putExtra("maxNum", maxNum);
			cameraIntent.putExtra("pathList", pathList);
			cameraIntent.putExtra("orientation", orientation);
			// Launches the activity; its result comes back through the listener above under the
			// same request code.
			fxi.invoke(requestCode, cameraIntent, listener);
		} catch (Exception e) {
			// Setup failures release the mutex here, because no activity result will arrive to
			// release it.
			mutex.release();
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}

	/**
	 * 以不做任何检测的VmPolicy替换当前策略，
	 * 使7.0及以上系统传递file:// URI时不会报错。
	 */
	private void initPhotoError() {
		// Below Android 7.0 the current VM policy is left untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0
			return;
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	/**
	 * Captures one picture with the system camera app through ACTION_IMAGE_CAPTURE and reports a
	 * single JSON object. There is no burst mode, and watermarking and GPS tagging follow the same
	 * location rules as callCamera.
	 */
	public void callSystemCamera(String param, final ICallback callbackContext) {
		try {
			JSONObject jsonObj = null;

			// A non-empty param must parse to a JSON object; a JSON array fails the cast, and the
			// catch below reports it as ERROR.
			if (param != null && param.length() > 0)
				jsonObj = (JSONObject) new JSONTokener(param).nextValue();

			final FXPlatform platform = FXPlatform.getInstance();
			final FXInterface fxi = platform.getInterface();
			final int requestCode = fxi.getRequestCode();
			// The default format here is "jpg", whereas callCamera's default is "jpeg"; the value
			// is only used to name the circle temp file and to pick the compression format.
			final String format = JsonHelper.getValue(jsonObj, "format", "jpg");

			String path = JsonHelper.getValue(jsonObj, "path", null);
			
			// A given path goes through createTmpFile; without one, a circle temp file for the
			// format is used.
			final File file = path != null ? tmpFileGenerator.createTmpFile(path) : tmpFileGenerator.createCircleTmpFile(format);
			
			final FileAccessor fileAccessor = FileAccessor.getInstance();
			// Deletes the target and the fixed temp file before launching, so neither still holds
			// an earlier picture when the camera writes.
			fileAccessor.deleteFile(file);
			
			final File cache = new File(fileAccessor.getLocalExtCacheRoot());
			
			// The camera app writes into this fixed-name file in the external cache root through a
			// file URI. Its contents are copied to the target file only after RESULT_OK.
			final File tempFile = new File(cache, "system_camera_temp.jpg");
			fileAccessor.deleteFile(tempFile);
			
			if(!cache.isDirectory())
				cache.mkdirs();

			final boolean base64 = JsonHelper.getValueAsBoolean(jsonObj, "base64", false);
			final boolean watermark = JsonHelper.getValueAsBoolean(jsonObj, "watermark", false);
			final int maxSize = JsonHelper.getValueAsInt(jsonObj, "maxSize", 2048);
			final boolean location = JsonHelper.getValueAsBoolean(jsonObj, "location", false);
			final long locationTimeout = JsonHelper.getValueAsLong(jsonObj, "locationTimeout", 300);

			initPhotoError();
			Uri originalUri = Uri.fromFile(tempFile);

			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
			intent.putExtra("autofocus", true); 
			intent.putExtra("fullScreen", false); 
			intent.putExtra("showActionIcons", false); 
			// From Android 7.0 the intent also grants the receiving camera app read access to the
			// output URI.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0
				//临时添加一个读取URI的权限
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			
			final FXIntentListener listener = new FXIntentListener() {

				@Override
				public void handleResult(int requestCode, int resultCode, Intent data) {
					mutex.release();
					final long t1 = System.currentTimeMillis();
					if (resultCode == Activity.RESULT_OK) {
						try {
							//拷贝图片到指定的目录
							fileAccessor.copy(tempFile, file);
                            fileAccessor.deleteFile(tempFile);
							
							if(location) {
								final String locationAction = platform.getMainActivity().getResources()
										.getString(R.string.fox_device_location_action);
								final NativeManager nm = NativeManager.getInstance();
								JSONObject locationParam = new JSONObject();
								locationParam.put("timeout", locationTimeout);
								if(nm!=null) {
									//处理图片
									final ICallback locationCallback = new ICallback() {
										
										@Override
										public void callback(int code, Object obj) {
											new Thread() {
												public void run() {
													String address = "";
													String timeStamp = sf
															.format(new Date());
													double latitude = -1.0;
													double longitude = -1.0;
													try {
														if (code == ICallback.SUCCESS) {
															JSONObject locationData;
															if (obj instanceof String) {
																locationData = JsonHelper.parser((String) obj);
															} else {
																locationData = (JSONObject) obj;
															}
															latitude = JsonHelper
																	.getValueAsDouble(
																			locationData,
																			"latitude",
																			-1.0);
															longitude = JsonHelper
																	.getValueAsDouble(
																			locationData,
																			"longitude",
																			-1.0);
															address = JsonHelper
																	.getValue(
																			locationData,
																			"addrStr",
																			"");// 地址
														}
													} catch (Exception e) {
														logger.error(
																e.getMessage(), e);
													}

													// Works on the single target file with the same
													// watermark, compression, GPS and encryption rules
													// as callCamera's location branch; base64 again
													// replaces the path unless encryption applies.
													try {
														SecurityManager sm = fox.core.security.SecurityManager.getInstance();
														String picPath = file.getAbsolutePath();
														if (watermark) {//添加水印
															String[] wmstr = new String[]{
																	address + "[" 
																			+ latitude
																			+ "," 
																			+ longitude
																			+ "]    " + timeStamp};
															BitmapUtil.addWatermark(picPath,
																	wmstr, -1, -1, -1);
														}
														
														//压缩图片
														compressImage(picPath, maxSize, format);
														//设置图片的GPS等信息
														setGpsInfo(picPath, latitude, longitude, timeStamp);
														
														JSONObject picObj = new JSONObject();
														if(sm.contains(SecurityScope.Camera)) {
															File picFile = new File(picPath);
															byte[] content = fileAccessor.getRawContentAsBytes(picFile);
															byte[] encrypted = sm.getPublicCipher().encrypt(content);
															fileAccessor.setRawContentAsBytes(picFile, encrypted);
															picObj.put("base64Data",
																	Base64.encodeToString(content, Base64.NO_WRAP));
															picObj.put("path", picPath);
														} else {
															if (base64) {
																File picFile = new File(picPath);
																picObj.put("base64Data",
																		Base64.encodeToString(
																		fileAccessor.getRawContentAsBytes(picFile),
																				Base64.NO_WRAP));
															} else
																picObj.put("path", picPath);
														}
														callbackContext.callback(ICallback.SUCCESS, picObj.toString());
													} catch (Exception e) {
														String errorMsg = e.getMessage();
														logger.error(errorMsg, e);
														callbackContext.callback(ICallback.ERROR, errorMsg);
													} finally {
														if (logger.isDebugEnabled()) {
															logger.debug("图片处理耗时:"
																	+ (System
																			.currentTimeMillis() - t1)
																	+ "ms");
														}
													}
												}
											}.start();
										}
									};
									nm.call(locationAction,
											locationParam.toString(), locationCallback);
									return;
								}
							}
							
							//未开启定位或定位服务不可用，处理图片
							new Thread() {
								public void run() {
									// Without location the file is only compressed and then either
									// encrypted, reporting both data and path, or reported by path
									// or Base64 alone.
									try {
										SecurityManager sm = fox.core.security.SecurityManager.getInstance();
										String picPath = file.getAbsolutePath();
										//压缩图片
										compressImage(picPath, maxSize, format);
										
										JSONObject picObj = new JSONObject();
										if(sm.contains(SecurityScope.Camera)) {
											File picFile = new File(picPath);
											byte[] content = fileAccessor.getRawContentAsBytes(picFile);
											byte[] encrypted = sm.getPublicCipher().encrypt(content);
											fileAccessor.setRawContentAsBytes(picFile, encrypted);
											picObj.put("base64Data",
													Base64.encodeToString(content, Base64.NO_WRAP));
											picObj.put("path", picPath);
										} else {
											if (base64) {
												File picFile = new File(picPath);
												picObj.put("base64Data",
														Base64.encodeToString(
														fileAccessor.getRawContentAsBytes(picFile),
														Base64.NO_WRAP));
											} else
												picObj.put("path", picPath);
										}
										callbackContext.callback(ICallback.SUCCESS, picObj.toString());
									} catch (Exception e) {
										String errorMsg = e.getMessage();
										logger.error(errorMsg, e);
										callbackContext.callback(ICallback.ERROR, errorMsg);
									} finally {
										if (logger.isDebugEnabled()) {
											logger.debug("图片处理耗时:"
													+ (System.currentTimeMillis() - t1)
													+ "ms");
										}
									}
								}
							}.start();
						} catch (Exception e) {
							String errorMsg = e.getMessage();
							logger.error(errorMsg, e);
							callbackContext.callback(ICallback.ERROR, errorMsg);
						}
					} else if (resultCode == Activity.RESULT_CANCELED) {
						callbackContext.callback(ICallback.CANCEL, "");
						if (logger.isDebugEnabled()) {
							logger.debug("图片处理耗时:"
									+ (System.currentTimeMillis() - t1)
									+ "ms");
						}
					} else {
						callbackContext.callback(ICallback.ERROR, "error");
						if (logger.isDebugEnabled()) {
							logger.debug("图片处理耗时:"
									+ (System.currentTimeMillis() - t1)
									+ "ms");
						}
					}
				}
			};
			fxi.invoke(requestCode, intent, listener);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}

	/**
	 * Builds "<package name>/camera.jpeg" under the external storage root, creates its parent
	 * directory and returns the file path without creating the file.
	 */
	private File getSystemPhotoPath() {
		File path = Environment.getExternalStorageDirectory();
		String appName = FXPlatform.getInstance().getContext().getPackageName();
		path = new File(path, appName + "/camera.jpeg");
		File dir = path.getParentFile();
		if (!dir.isDirectory())
			dir.deleteOnExit();
		dir.mkdirs();
		return path;
	}
	
	/**
	 * Writes the position into the picture's EXIF GPS tags, as ExifInterface takes them: degrees,
	 * minutes and seconds as rationals, with the hemisphere.
	 */
	private static void setGpsInfo(String picPath, double latitude, double longitude, String timeStamp)
			throws IOException {
		// Opening throws IOException for an unreadable file; callers catch it and report ERROR.
		ExifInterface exif = new ExifInterface(picPath);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDms(latitude));
		// The hemisphere comes from the sign, because toExifDms stores only the magnitude. With no
		// fix, both -1.0 values become "1/1,0/1,0/1000", with references "S" and "W".
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDms(longitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
		exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeStamp);
		// Writes the tags back into the file; none of the setAttribute calls reach the disk until
		// this call.
		exif.saveAttributes();
	}

	/**
	 * Splits an absolute decimal degree value into EXIF rational degrees, minutes and milliseconds
	 * of arc. Example: 39.9042 gives 39 degrees; 0.9042 × 60 = 54.252, so 54 minutes; 0.252 ×
	 * 60000 = 15120, so the result is "39/1,54/1,15120/1000".
	 */
	private static String toExifDms(double value) {
		value = Math.abs(value);
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		// Seconds are kept in thousandths and rounded, so precision finer than a thousandth of a
		// second is lost.
		long seconds = Math.round((value - minutes) * 60000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	/**
	 * Compresses the file in place only when it is larger than maxSize kilobytes. For example,
	 * with maxSize 2048 a 3000 KB file goes to BitmapUtil.compressImage, while a 1500 KB file, or
	 * any file when maxSize is -1, is left unchanged. Errors are logged and not rethrown, so
	 * processing goes on with the uncompressed file.
	 */
	private void compressImage(String path, int maxSize, String format) {
		if(maxSize == -1)//不压缩
			return;
		try {
			File file = new File(path);
			double fileSizeKb = ((double)file.length())/1024;
			if(fileSizeKb > maxSize) {
				BitmapUtil.compressImage(path, 
						BitmapUtil.getCompressFormat(format), maxSize);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}

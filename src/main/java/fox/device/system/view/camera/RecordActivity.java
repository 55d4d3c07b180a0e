/*
 * Runs a full-screen landscape camera screen that either takes one JPEG photo or records one video
 * to the file path given in the launching intent, then finishes with a result code and that path
 * or an error message in the "deviceResult" extra. The surface holder callbacks drive the camera
 * lifecycle: creating the surface opens and configures the camera, changing it attaches the
 * preview and starts autofocus, and destroying it releases the camera. The start button either
 * triggers a capture or toggles recording, and an orientation listener keeps the JPEG rotation and
 * the start button's rotation in step with how the device is held.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import fox.core.resource.FileAccessor;
import fox.device.system.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordActivity extends Activity {
	
	/**
	 * What code the handler looks for; it is posted from configuration, surface changes and
	 * touches so that every focus request runs on the handler's looper.
	 */
	private static final int MSG_AUTO_FOCUS = 100;
	
	private static Logger logger = LoggerFactory.getLogger(RecordActivity.class);

	private static boolean debug = false;

	/**
	 * Result code for failures, one above RESULT_FIRST_USER, so callers can tell an error apart
	 * from RESULT_OK and RESULT_CANCELED.
	 */
	private static int ERROR = Activity.RESULT_FIRST_USER + 1;
	
	/**
	 * Requested lens facing, read from the intent and flipped by change(); openCamera() and
	 * change() pick a camera by it.
	 */
	private boolean front;
	
	/**
	 * Index of the opened camera. It stays 0 when no camera matches the facing, and the
	 * orientation code queries it for lens orientation.
	 */
	private int cameraId;
	 
    /**
     * Used twice: as the JPEG quality when taking photos and, through getVideoQuality(), as the
     * CamcorderProfile quality when recording.
     */
    private int quality;
    
    private Camera camera;
    
    private SurfaceHolder holder;
    
    /**
     * True only between a successful mRecorder.start() and the next stopRecorder(); the start
     * button uses it to choose between starting and stopping.
     */
    private boolean mStartedFlg = false;
    
    private MediaRecorder mRecorder;
    
    /**
     * Output file for both modes; it is also the success payload returned to the caller.
     */
    private String path;
    
    /**
     * Recording limits in milliseconds and bytes; -1 means no limit is set on the recorder.
     */
    private int maxDuration;
    
    private long maxFileSize;
    
    /**
     * Size bounds for preview and picture size selection. -1 means unset; setCameraParams() fills
     * them in and later passes reuse the filled values.
     */
    private int maxWidth = -1;
    
    private int maxHeight = -1;
    
    private int minWidth = -1;
    
    private int minHeight = -1;
    
    /**
     * Multiplier applied to the largest supported dimension when neither maximum was given, e.g.
     * 4000 * 0.5 gives a 2000 bound for both width and height.
     */
    private double scale;
    
    private CircleButton start;
    
    private CircleButton pause;
    
    private CircleButton change;
    
    private Chronometer clock;
    
    private OrientationEventListener mOrientationListener;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_FOCUS) {
                doAutoFocus();
            }
        }
    };
    
    private ShutterCallback shutterCallback = new ShutterCallback() {

		@Override
		public void onShutter() {
			
		}
    	
	};
	
	private PictureCallback rawCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			
		}
		
	};

	private PictureCallback jpegCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			handlePictureData(data, camera);
		}
		
	};

	/**
	 * Writes the JPEG bytes to path and returns the path; any failure returns the exception
	 * message instead. Both branches end in setResult(), which finishes the activity, and the
	 * finally block stops the preview either way.
	 */
	private void handlePictureData(byte[] data, Camera camera) {
		try {
			FileAccessor.getInstance().setRawContentAsBytes(new File(path), data);
			setResult(Activity.RESULT_OK, path);
		}
		catch(Exception ex) {
			String message = ex.getMessage();
			logger.error(message, ex);
			setResult(ERROR, message);
		}
		finally {
			this.camera.stopPreview();
		}
	}
	
	/**
	 * Packs the result into "deviceResult" as bytes or as a string, then finishes, so every call
	 * ends the activity. Any type other than byte[] is cast to String.
	 */
	private void setResult(int resultCode, Object result) {
		if(logger.isDebugEnabled()) {
			logger.debug("camera result: code:" + resultCode);
		}
		Intent intent = new Intent();
    	if(result instanceof byte[]) {
    		intent.putExtra("deviceResult", (byte[])result);
    	}
    	else {
    		intent.putExtra("deviceResult", (String)result);
    	}
    	setResult(resultCode, intent);
    	finish();
	}
    
    @SuppressWarnings("deprecation")
	private void setCameraParams(Camera camera, int expectWidth, int expectHeight) {
    	Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        int length = sizeList.size();
        if(length > 0) {
        	// With no maximum given, both bounds come from the last listed size's longer side
        	// times scale, e.g. 1920x1080 with scale 1.0 gives 1920 for both.
        	if(maxHeight == -1 && maxWidth == -1) {
        		Size size = sizeList.get(length - 1);
        		int width = size.width;
        		int height = size.height;
        		if(width > height) {
        			maxWidth = maxHeight = (int)(width * scale);
        		}
        		else {
        			maxWidth = maxHeight = (int)(height * scale);
        		}
        	}
        	else {
        		if(maxWidth == -1) {
        			maxWidth = maxHeight;
        		}
        		else if(maxHeight == -1) {
        			maxHeight = maxWidth;
        		}
        	}
        	// A minimum above the maximum would filter out every size, so that minimum is dropped
        	// to 0. A -1 minimum already lets every size through.
        	if(minHeight > maxHeight) {
        		minHeight = 0;
        	}
        	if(minWidth > maxWidth) {
        		minWidth = 0;
        	}
			List<Size> list = new ArrayList<Size>();
			for(Iterator<Size> iterator = sizeList.iterator(); iterator.hasNext();) {
				Size size = iterator.next();
				if(size.height >= minHeight && size.width >= minWidth && size.height <= maxHeight && size.width <= maxWidth) {
					list.add(size);
				}
				if(debug) {
					logger.debug("pictureSizeList size.width="+size.width+"  size.height="+size.height+"  ratio="+((float)size.width/size.height)+"  expect ratio="+((float)expectWidth/expectHeight));
				}
			}
			// No size fit the bounds, so the first supported size is used rather than none.
			if(list.size() == 0) {
				logger.debug("can not find preview size, so get default size");
				list.add(sizeList.get(0));
			}
			float expectRatio = (float)expectWidth/(float)expectHeight;
			Size preSize = getProperSize(list, expectRatio);
			logger.info("final preSize.width="+preSize.width+"  preSize.height="+preSize.height);
			parameters.setPreviewSize(preSize.width, preSize.height);
	        // fit the container to the preview aspect ratio within the screen bounds
	        int width = expectWidth, height = (int)(preSize.height * 1.0 / preSize.width * expectWidth);
	        if(height > expectHeight) {
	        	width = (int)(expectWidth * (expectHeight * 1.0 / height));
	        	height = expectHeight;
	        }
	        FrameLayout frameLayout = findViewById(R.id.view_container);
	        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
	        layoutParams.width = width;
	        layoutParams.height = height;
	        frameLayout.setLayoutParams(layoutParams);
        }
        // Picture sizes are picked the same way. The bounds set during the preview pass are still
        // in the fields, so this pass reuses them instead of deriving new ones.
        sizeList = parameters.getSupportedPictureSizes();
        Collections.sort(sizeList, new CameraSizeComparator());
        length = sizeList.size();
        if(length > 0) {
        	if(maxHeight == -1 && maxWidth == -1) {
        		Size size = sizeList.get(length - 1);
        		int width = size.width;
        		int height = size.height;
        		if(width > height) {
        			maxWidth = maxHeight = (int)(width * scale);
        		}
        		else {
        			maxWidth = maxHeight = (int)(height * scale);
        		}
        	}
        	else {
        		if(maxWidth == -1) {
        			maxWidth = maxHeight;
        		}
        		else if(maxHeight == -1) {
        			maxHeight = maxWidth;
        		}
        	}
        	if(minHeight > maxHeight) {
        		minHeight = 0;
        	}
        	if(minWidth > maxWidth) {
        		minWidth = 0;
        	}
			List<Size> list = new ArrayList<Size>();
			for(Iterator<Size> iterator = sizeList.iterator(); iterator.hasNext();) {
				Size size = iterator.next();
				if(size.height >= minHeight && size.width >= minWidth && size.height <= maxHeight && size.width <= maxWidth) {
					list.add(size);
				}
				if(debug) {
					logger.debug("pictureSizeList size.width="+size.width+"  size.height="+size.height+"  ratio="+((float)size.width/size.height)+"  expect ratio="+((float)expectWidth/expectHeight));
				}
			}
			if(list.size() == 0) {
				logger.debug("can not find picture size, so get default size");
				list.add(sizeList.get(0));
			}
			float expectRatio = (float)expectWidth/(float)expectHeight;
			Size picSize = getProperSize(list, expectRatio);
			logger.debug("final picSize.width="+picSize.width+"  picSize.height="+picSize.height);
			parameters.setPictureSize(picSize.width, picSize.height);
        }
        parameters.setJpegQuality(quality);
        setCameraDisplayOrientation();
        // All parameters go in one setParameters call, and autofocus is queued only after they are
        // applied.
        camera.setParameters(parameters);
        mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
    }
    
	/**
	 * Returns the first size whose width/height ratio is within 0.2 of expectRatio; otherwise it
	 * returns the one with the smallest difference, where a tie goes to the later size. E.g. with
	 * expectRatio 1.778, 1280x720 (delta 0) is taken at once. It returns null only for an empty
	 * list, which setCameraParams never passes.
	 */
	private Size getProperSize(List<Size> sizeList, float expectRatio) {
		Size properSize = null;
		float minDelta = Float.MAX_VALUE;
		for(Iterator<Size> iterator = sizeList.iterator();iterator.hasNext();) {
			Size size = iterator.next();
			float ratio = (float)size.width/size.height;
			float delta = Math.abs(ratio - expectRatio);
			if(delta <= 0.2f) {
				properSize = size;
				break;
			}
			if(delta <= minDelta) {
				minDelta = delta;
				properSize = size;
			}
		}
		return properSize;
	}
	
	private DisplayMetrics getScreenMetrics(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
	}
    
    
    /**
     * Selects the first camera with the requested facing, opens it and sizes it to the screen. Any
     * failure releases the camera and finishes with ERROR.
     */
    private void openCamera() {
        int cNum = Camera.getNumberOfCameras();   //获取摄像头个数
        for (int i = 0; i < cNum; i++) {
            CameraInfo cInfo = new CameraInfo();
            Camera.getCameraInfo(i, cInfo);          //获取每个摄像头的信息
            if (!front && cInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
            else if (front && cInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
                cameraId = i;
                break;
            }
        }
        camera = null;        
        try{
        	camera = Camera.open(cameraId);
        	DisplayMetrics dm = getScreenMetrics(this);
        	setCameraParams(camera, dm.widthPixels, dm.heightPixels);
        }catch(Exception ex){
        	if(camera != null){
        		camera.release();
        		camera = null;
        	}
        	logger.error(ex.getMessage(), ex);
        	setResult(ERROR, ex.getMessage());
        }
    }
    
    /**
     * Converts the display rotation to degrees and combines it with the lens mounting angle. Front
     * lenses are mirrored, so their sum is negated. E.g. a front lens at 270 with the display at
     * 90 gives (270+90)%360 = 0, which stays 0. A back lens at 90 with the display at 0 gives 90.
     */
    private void setCameraDisplayOrientation() {
		if(camera == null) {
			return;
		}
    	CameraInfo cInfo = new CameraInfo();
    	Camera.getCameraInfo(cameraId, cInfo);
    	int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            	degrees = 0;
                break;
            case Surface.ROTATION_90:
            	degrees = 90;
                break;
            case Surface.ROTATION_180:
            	degrees = 180;
                break;
            case Surface.ROTATION_270:
            	degrees = 270;
                break;
        }
        int result;
        if (cInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
            result = (cInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else { // back-facing
            result = (cInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
	
	/**
	 * Must run before super.onCreate and setContentView, because window features cannot be
	 * requested once content is set.
	 */
	public void initScreen(){
	    // 无标题
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // 全屏
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    getWindow().setFormat(PixelFormat.TRANSLUCENT);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
    
    /**
     * Creates the recorder once, with a listener that stops recording when the duration or size
     * limit is hit. It then configures a new recording on the open camera and starts it, switching
     * the button to its stop icon and restarting the clock from zero.
     */
    private void startRecorder() {
    	if(mRecorder == null) {
    		mRecorder = new MediaRecorder();
    		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecorder();
					}
					else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						stopRecorder();
					}
				}
    			
    		});
    	}
    	try {
    		// MediaRecorder can only take over the camera after it has been unlocked from this
    		// process.
    		camera.unlock();
        }catch(Exception ex){
        	logger.error(ex.getMessage(), ex);
        }
        try {
        	mRecorder.setCamera(camera);
            // Both sources must be set before setProfile, which sets the output format and
            // encoders. The output file must be set after that and before prepare().
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        	mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            CamcorderProfile profile = CamcorderProfile.get(getVideoQuality(quality));
            mRecorder.setProfile(profile);
            mRecorder.setPreviewDisplay(holder.getSurface());
            File file = new File(path);
            File parentFile = file.getParentFile();
            // Creates missing parent directories so the recorder can open the output file.
            if(!parentFile.exists()) {
            	parentFile.mkdirs();
            }
            mRecorder.setOutputFile(path);
            if(maxDuration != -1) {
            	mRecorder.setMaxDuration(maxDuration);
            }
            if(maxFileSize != -1) {
            	mRecorder.setMaxFileSize(maxFileSize);
            }
            mRecorder.prepare();
            mRecorder.start();
            start.setImageResource(R.drawable.stop);
            clock.setVisibility(View.VISIBLE);
            clock.setBase(SystemClock.elapsedRealtime());
            clock.start();
			mStartedFlg = true;
        } catch(Exception ex) {
				logger.error(ex.getMessage(), ex);
				setResult(ERROR, ex.getMessage());
        }
    }
    
    private void pauseRecorder() {
    	if(mStartedFlg) {
    		
    	}
    }
    
    /**
     * Stops and resets the recorder, restores the start icon and hides the clock, then finishes
     * with the path. The flag is cleared even when stopping throws, so a second call does nothing.
     */
    private void stopRecorder(){
    	if(mStartedFlg){
    		try{
    			mRecorder.stop();
    			mRecorder.reset();
    			start.setImageResource(R.drawable.start);
    			clock.setVisibility(View.INVISIBLE);
    			clock.stop();
    			setResult(Activity.RESULT_OK, path);
    		}catch(Exception ex){
    			logger.error(ex.getMessage(), ex);
    			setResult(ERROR, ex.getMessage());
    		}
    		mStartedFlg = false;
    	}
    }
    
    private void takePicture(){
    	try{
    		// Only jpegCallback does any work, writing the compressed image to path.
    		camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}catch(Throwable ex){
			logger.error(ex.getMessage(), ex);
		}
    }

    /**
     * Runs one auto-focus cycle. After a successful focus, it switches to continuous-picture
     * focus, except on one device model, which stays in auto mode. Errors are only logged.
     */
    private void doAutoFocus(){
    	try{
    		Camera.Parameters parameters = camera.getParameters();
        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        	camera.setParameters(parameters);
    		camera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {  
			            camera.cancelAutoFocus();  
			            if(!android.os.Build.MODEL.equals("KORIDY H30")){  
			                Camera.Parameters parameters = camera.getParameters();  
			                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);                
			                camera.setParameters(parameters); 
			            }else{  
			                Camera.Parameters parameters = camera.getParameters();  
			                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			                camera.setParameters(parameters); 
			            }  
			        }  
				}
				
    		});
    	}catch(Exception ex){
    		logger.error(ex.getMessage(), ex);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// initScreen() comes before super.onCreate and setContentView so its window feature
    	// request is still allowed.
    	initScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        String deviceType = intent.getStringExtra("deviceType");
        // Any deviceType other than "recorder" leaves the start button in photo mode.
        boolean recorder = "recorder".equals(deviceType);
        front = intent.getBooleanExtra("front", false);
        path = intent.getStringExtra("path");
        quality = intent.getIntExtra("quality", 100);
        maxDuration = intent.getIntExtra("maxDuration", -1);
        maxFileSize = intent.getLongExtra("maxFileSize", -1l);
        maxWidth = intent.getIntExtra("maxWidth", -1);
        maxHeight = intent.getIntExtra("maxHeight", -1);
        minWidth = intent.getIntExtra("minWidth", -1);
        minHeight = intent.getIntExtra("minHeight", -1);
        scale = intent.getDoubleExtra("scale", 1.0d);        
        boolean captureBorder = intent.getBooleanExtra("captureBorder", true);
        CaptureView captureView = findViewById(R.id.capture_view);
        captureView.setCaptureBorderVisible(captureBorder);
        SurfaceView surfaceView = findViewById(R.id.capture_surface_view);
        holder = surfaceView.getHolder();
        
        holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if(camera != null) {
					setCameraDisplayOrientation();
					try {
						camera.setPreviewDisplay(holder);
						camera.startPreview();
						mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
					} catch (IOException ex) {
						logger.error(ex.getMessage(), ex);
						setResult(ERROR, ex.getMessage());
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The camera is opened only once the surface exists, since the preview needs a
				// surface to draw on.
				if(camera == null) {
					openCamera();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Releasing here frees the camera whenever the surface goes away; the next
				// surfaceCreated reopens it.
				if(camera != null) {
					camera.release();
					camera = null;
				}
			}
        	
        });

        surfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
				// Returning false leaves the touch event to other handlers; the touch only
				// triggers a focus pass.
				return false;
			}
        	
        });
        start = findViewById(R.id.start);
      	start.setImageResource(R.drawable.start);
  	   	clock = findViewById(R.id.clock);
        start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(recorder) {
					if(!mStartedFlg) {
						startRecorder();
					}
					else {
						stopRecorder();
					}
				}
				else {
					takePicture();
				}
			}
        	
        });
        change = findViewById(R.id.change);
        change.setImageResource(R.drawable.change);
        change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change();
			}
        	
        });
        
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
        	
            @Override
            public void onOrientationChanged(int orientation) {
                logger.info("Orientation changed to " + orientation);
                if (ORIENTATION_UNKNOWN == orientation) {
                    return;
                }
                Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                // Rounds the sensor angle to the nearest multiple of 90, e.g. 130 becomes
                // 175/90*90 = 90, and 350 becomes 360, which the modulo folds back.
                orientation = (orientation + 45) / 90 * 90;
                int rotation = 0;
                int screenRotation = 0;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // rotation sets how the saved JPEG is rotated; screenRotation turns the start
                    // button to match the device. For back lenses the two use different formulas.
                    rotation = (info.orientation - orientation + 360) % 360;
                    screenRotation = (info.orientation - orientation + 360) % 360;
                } else {
                    rotation = (info.orientation + orientation) % 360;
                    screenRotation = (info.orientation - orientation + 180) % 360;
                }
                // The listener can fire while the camera is released between surface destroy and
                // create, so it updates the JPEG rotation only when a camera is open.
                if(camera != null) {
                	Camera.Parameters parameters = camera.getParameters();
                	parameters.setRotation(rotation);
                	camera.setParameters(parameters);
                }
                start.rotate(screenRotation);
            }
        };
        // Without an orientation sensor the listener stays disabled, and JPEG rotation is left at
        // whatever the camera reports.
        if (mOrientationListener.canDetectOrientation()) {
            logger.info("Can detect orientation");
            mOrientationListener.enable();
        }
        else {
            logger.info("Cannot detect orientation");
            mOrientationListener.disable();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops sensor callbacks so they no longer reach the camera or the button after the
        // activity is gone.
        if(mOrientationListener != null) {
            mOrientationListener.disable();
        }
        super.onDestroy();
    }
	
	 /**
	  * Flips the facing and reopens the first camera with the new facing on the same holder. The
	  * new camera gets only a preview display and a started preview. If no camera has that facing,
	  * `front` is still flipped and the current camera stays open.
	  */
	 private void change(){
	    	int cNum = Camera.getNumberOfCameras();			//获取摄像头个数
	    	CameraInfo cInfo = new CameraInfo();
	    	front = !front;
	        for(int i = 0; i < cNum; i++){
	            Camera.getCameraInfo(i, cInfo);				//获取每个摄像头的信息
	            if(front && cInfo.facing == CameraInfo.CAMERA_FACING_FRONT){ 		//切换为前置摄像头
	                camera.stopPreview(); 
	                camera.release(); 
	            	camera = null;	
	                camera = Camera.open(i);
	                try {  
	            		camera.setPreviewDisplay(holder);   
	            	} catch (IOException e) {
	            		logger.error(e.getMessage(), e);
	            	}
	                camera.startPreview();
	                cameraId = i;
	                break;
	            }else if(!front && cInfo.facing == CameraInfo.CAMERA_FACING_BACK) {  //切换为后置摄像头
	                camera.stopPreview(); 
	                camera.release(); 
	            	camera = null;	
	                camera = Camera.open(i);
	                try {  
	            		camera.setPreviewDisplay(holder);   
	            	} catch (IOException e) {
	            		logger.error(e.getMessage(), e);
	            	}
	                camera.startPreview();
	                cameraId = i;
	                break;
	            }
	        }
	    }
	
	 /**
	  * Maps -1 to CamcorderProfile.QUALITY_LOW; any other value is passed through unchanged as the
	  * profile quality.
	  */
	 private int getVideoQuality(int quality) {
		 if(quality == -1) {
			 quality = CamcorderProfile.QUALITY_LOW;
		 }
		 return quality;
	 }
	

}

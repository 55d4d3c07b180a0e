/*
 * Keeps one shared location client whose fixes arrive at onReceiveLocation and are stored with
 * their arrival time in lastRecorder, under a lock that also wakes waiting requests. A request
 * first asks for runtime permissions. If the stored fix is no older than maxValidTime it answers
 * at once; otherwise it starts the client, asks for a fix and waits on a background thread up to
 * the caller's timeout. Continuous updating keeps the client running between requests; without it,
 * each waiting request stops the client when it finishes.
 */
package fox.core.ext.map.baidu;

import android.Manifest;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import fox.core.ICallback;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiduLocationService extends BDAbstractLocationListener{
	/**
	 * Logger for this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(BaiduLocationService.class);
	/**
	 * Built eagerly when the class loads, so the platform context must already be available by
	 * then.
	 */
	private static BaiduLocationService instance = new BaiduLocationService();

	/**
	 * Pairs a fix with the wall-clock time it was received here, which is what validity is
	 * measured against.
	 */
	private class LocationRecorder{
		public BDLocation location;
		public long time;
	}
	private boolean autoUpdating;
	private LocationRecorder lastRecorder;
	private long maxValidTime = 10000;
	private long minUpdateTime = 3000;
	private float minUpdateDistance = 3;
	/**
	 * Guards writes to lastRecorder and lets request threads sleep on condition until
	 * updateLocation signals a new fix.
	 */
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	public LocationClient mLocationClient = null;

	private BaiduLocationService(){
		mLocationClient = new LocationClient(FXPlatform.getInstance().getContext());
		mLocationClient.registerLocationListener( this );
		initLocation();
	}



	public static BaiduLocationService getInstance(){
		return instance;
	}

	private void initLocation(){

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		//可选，设置定位模式，默认高精度
		//LocationMode.Hight_Accuracy：高精度；
		//LocationMode. Battery_Saving：低功耗；
		//LocationMode. Device_Sensors：仅使用设备；

		option.setCoorType("bd09ll");
		//可选，设置返回经纬度坐标类型，默认gcj02
		//gcj02：国测局坐标；
		//bd09ll：百度经纬度坐标；
		//bd09：百度墨卡托坐标；
		//海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标

		option.setScanSpan(1000);
		//可选，设置发起定位请求的间隔，int类型，单位ms
		//如果设置为0，则代表单次定位，即仅定位一次，默认为0
		//如果设置非0，需设置1000ms以上才有效

		option.setIsNeedAddress(true);
		//可选，设置是否需要地址信息

		option.setOpenGps(true);
		//可选，设置是否使用gps

		option.setLocationNotify(true);
		//可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果

		option.setIsNeedLocationDescribe(true);
		//可选，设置是否需要位置描述信息

		option.setIsNeedLocationPoiList(true);
		//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList()中查看

		option.setIgnoreKillProcess(false);
		//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程。
		//设置是否在stop的时候杀死这个进程，默认不杀死

		option.SetIgnoreCacheException(false);
		//可选，默认false，设置是否收集CRASH信息，默认收集

		option.setEnableSimulateGps(false);
		//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要

		mLocationClient.setLocOption(option);
	}

	/**
	 * 百度要求必须继承实现这个方法
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {

		updateLocation(location);

	}

	public void setMinUpdateTime(long time){
		minUpdateTime = time;
	}
	public long getMinUpdateTime(){
		return minUpdateTime;
	}
	public void setMinUpdateDistance(float distance){
		this.minUpdateDistance = distance;
	}
	public float getMinUpdateDistance(){
		return this.minUpdateDistance;
	}
	public void setMaxValidTime(long time){
		this.maxValidTime = time;
	}
	public long getMaxValidTime(){
		return this.maxValidTime;
	}


	public void getLocation(final ICallback callbackContext,final long timeout){
		PermissionCallback permissionCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted(String[] granted) {
				BaiduLocationService.this.location(callbackContext, timeout);
			}

			@Override
			public void onPermissionDeclined(String[] declined) {
				callbackContext.callback(ICallback.ERROR,"APP需要赋予权限");
			}
		};
		String[] permissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		PermissionHelper.requestPermissions(permissions, "APP需要赋予权限，不开启将无法正常工作！",permissionCallback);
	}
	/**
	 * Runs only after permissions are granted; on success the callback receives the raw BDLocation
	 * object.
	 */
	private void location(final ICallback callbackContext,final long timeout){
		if(!hasValidLocation()){
			//no valid location
			if(!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
			// The request is issued before the waiting thread starts, so a fix can land first; the
			// waiter rechecks validity under the lock before awaiting, or it would sleep the whole
			// timeout for a signal already sent.
			mLocationClient.requestLocation();
			new Thread(){
				public void run(){
					lock.lock();
					try{
						if(!hasValidLocation())
						condition.await(timeout, TimeUnit.MILLISECONDS);
					}catch(InterruptedException ex){
						logger.error(ex.getMessage(),ex);
					}finally{
						lock.unlock();
					}

					// Whether woken by a fix or by the timeout, the outcome comes from rechecking
					// validity; with timeout 60000 and no fix, the caller gets the timeout error
					// after about a minute.
					try{
						// Leaves the client running only when continuous updating is on, so a
						// one-off request does not keep it active.
						if(!autoUpdating && mLocationClient.isStarted()){
							mLocationClient.stop();
						}
						if(hasValidLocation()){
							callbackContext.callback(ICallback.SUCCESS, lastRecorder.location);
						}else{
							String reason = "定位超时";
							//timeout
							callbackContext.callback(ICallback.ERROR, reason);
						}
					}catch(Exception ex){
						logger.error(ex.getMessage(),ex);
						callbackContext.callback(ICallback.ERROR, ex.getMessage());
					}
				}
			}.start();
		}
		else{
			try{
				callbackContext.callback(ICallback.SUCCESS, lastRecorder.location);
			}catch(Exception ex){
				logger.error(ex.getMessage(),ex);
			}
		}
	}
	public BDLocation getLastKnownLocation(){
		// Reads the field once so the null check and the returned location come from the same
		// recorder even if a new fix replaces it meanwhile.
		LocationRecorder recorder = lastRecorder;
		if(recorder == null) return null;
		return  recorder.location;
	}
	private boolean hasValidLocation(){
		// A fix received at time t stays valid through t + maxValidTime inclusive: with the
		// default 10000 ms it is reused at 10000 ms of age and refused at 10001.
		return ((lastRecorder != null) && (System.currentTimeMillis() - lastRecorder.time <= maxValidTime)) ;
	}

	public boolean isAutoUpdateLocation(){
		return autoUpdating;
	}

	private void updateLocation(BDLocation loc){
		// Null fixes are dropped without waking anyone, so waiters keep waiting for a real fix or
		// their timeout.
		if(loc == null) return;
		LocationRecorder rec = new LocationRecorder();
		rec.time = System.currentTimeMillis();
		rec.location = loc;

		lock.lock();
		try{
			lastRecorder = rec;
			// signalAll wakes every waiting request thread, so concurrent requests share one fix.
			condition.signalAll();
		}finally{
			lock.unlock();
		}
	}
	public void setAutoUpdateLocation(final Boolean auto, final ICallback callbackContext){
		PermissionCallback permissionCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted(String[] granted) {
				autoUpdateLocation(auto);
				callbackContext.callback(ICallback.SUCCESS,"");
			}

			@Override
			public void onPermissionDeclined(String[] declined) {
				logger.error("APP进行定位无法获取相应的权限，将无法正常工作");

				callbackContext.callback(ICallback.ERROR,"APP进行定位无法获取相应的权限，将无法正常工作");
			}
		};
		String[] permissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		PermissionHelper.requestPermissions(permissions, "APP进行定位需要赋予权限，不开启将无法正常工作！",permissionCallback);

	}
	public void autoUpdateLocation(Boolean b){
		if(b){
			// Enabling twice is a no-op; disabling always stops the client, even while a one-off
			// request it started is still waiting.
			if(autoUpdating) return;
			autoUpdating = true;
			mLocationClient.start();
		}else{
			autoUpdating = false;
			mLocationClient.stop();
		}
	}


}

/*
 * Provides device location through Android's LocationManager in two modes that share one cached
 * fix. In auto-update mode, once location permission is granted, continuous GPS and/or network
 * listeners overwrite the cached record with every fix. getLocation also waits for permission,
 * then returns the cached fix if it is younger than maxValidTime. Otherwise it registers a
 * one-shot listener on the best provider and waits on a background thread for a fix or a timeout
 * before invoking the callback. Fixes are published under a lock whose condition wakes waiting
 * threads, and the LocationManager is taken from the platform's main activity.
 */
package fox.core.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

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

public class LocationService {
	private static Logger logger = LoggerFactory.getLogger(LocationService.class);

	private static LocationService instance = new LocationService();

	private LocationService() {
	}

	public static LocationService getInstance() {
		return instance;
	}

	/**
	 * Pairs a fix with the wall-clock time it was received. maxValidTime is measured against this
	 * time, not against the fix's own timestamp.
	 */
	private class LocationRecorder {
		public Location location;
		public long time;
	}

	/**
	 * True while auto-update listeners are registered; it blocks registering a second set.
	 */
	private boolean checking;
	private boolean gpsEnabled = true;
	private boolean networkEnabled = true;

	/**
	 * Age limit in milliseconds for the cached fix; 5,000,000 ms is 5000 s, about 83 minutes.
	 */
	private long maxValidTime = 5000000l;

	/**
	 * Used only by auto-update mode; the one-shot requests in location() pass 0 and 0 instead.
	 */
	private long minUpdateTime = 3000l;
	private float minUpdateDistance = 3f;

	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;

	private LocationManager getLocationManager() {
		Activity mainActivity = FXPlatform.getInstance().getMainActivity();
		return (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Listener whose callbacks do nothing. closeLocation is an extra hook that subclasses override
	 * to unregister themselves, which lets the timeout path stop a listener through this base
	 * type.
	 */
	private class LocationAdapter implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		public void closeLocation() {
		}
	}

	/**
	 * 设置 最小位置更新间隔时间
	 * 
	 * @param minUpdateTime
	 *            毫秒
	 */
	public void setMinUpdateTime(long minUpdateTime) {
		this.minUpdateTime = minUpdateTime;
	}

	/**
	 * 获取最小位置更新间隔时间
	 * 
	 * @return 毫秒单位
	 */
	public long getMinUpdateTime() {
		return this.minUpdateTime;
	}

	/**
	 * 设置 最小位置更新距离
	 * 
	 * @param minUpdateDistance
	 *            米
	 */
	public void setMinUpdateDistance(float minUpdateDistance) {
		this.minUpdateDistance = minUpdateDistance;
	}

	/**
	 * 获取最小位置更新距离
	 * 
	 * @return 米
	 */
	public float getMinUpdateDistance() {
		return this.minUpdateDistance;
	}

	/**
	 * 设置最大有效时间
	 * 
	 * @param maxValidTime
	 *            毫秒单位
	 */
	public void setMaxValidTime(long maxValidTime) {
		this.maxValidTime = maxValidTime;
	}

	/**
	 * 获取最大有效时间
	 * 
	 * @return 毫秒单位最大有效时间
	 */
	public long getMaxValidTime() {
		return this.maxValidTime;
	}

	/**
	 * 设置gps开启
	 * 
	 * @param enabled
	 *            是否开启gps
	 */
	public void setGPSEnabled(boolean enabled) {
		this.gpsEnabled = enabled;
	}

	/**
	 * gps 是否开启
	 * 
	 * @return gps是否开启
	 */
	public boolean isGPSEnabled() {
		return this.gpsEnabled;
	}

	/**
	 * 设置网络开启
	 * 
	 * @param enabled
	 *            是否开启网络
	 */
	public void setNetworkEnabled(boolean enabled) {
		this.networkEnabled = enabled;
	}

	/**
	 * 网络是否开启
	 * 
	 * @return 网络是否开启
	 */
	public boolean isNetworkEnabled() {
		return this.networkEnabled;
	}

	/**
	 * 设置自动更新位置，如果设置为自动更新位置，该方法为异步方法
	 * 
	 * @param auto
	 */
	public synchronized void setAutoUpdateLocation(boolean auto) {
		// The change is applied only from the permission callback after the permissions are
		// granted. If they are declined, nothing changes and nothing is reported.
		PermissionCallback callback = new PermissionCallback() {

			@Override
			public void onPermissionGranted(String[] permissions) {
				autoUpdateLocation(auto);
			}

			@Override
			public void onPermissionDeclined(String[] permissions) {
			}
		};
		String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION };
		String reason = "APP需要赋予访问位置的权限，不开启将无法正常工作！";
		PermissionHelper.requestPermissions(permissions, reason, callback);
	}

	/**
	 * 自动更新地址
	 * 
	 * @param auto
	 */
	public synchronized void autoUpdateLocation(boolean auto) {
		final LocationManager locationManager = getLocationManager();

		if (auto) {
			// Calling enable again while checking is true returns here, so listeners are not
			// registered twice. gpsEnabled and networkEnabled are read only at this point, so
			// changing them later takes effect on the next enable.
			if (checking)
				return;

			checking = true;

			if (gpsEnabled) {
				gpsLocationListener = new LocationAdapter() {

					@Override
					public void onLocationChanged(Location location) {
						updateLocation(location);
					}

					@Override
					public void closeLocation() {
						if (locationManager != null) {
							try {
								locationManager.removeUpdates(gpsLocationListener);
							} catch (SecurityException e) {
								logger.error(e.getMessage(), e);
							}
						}

						// Clearing the field lets the disable branch skip a listener that has
						// already been removed.
						gpsLocationListener = null;
					}
				};

				// If permission is missing, this surfaces as a SecurityException, which is only
				// logged.
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateTime, minUpdateDistance,
							gpsLocationListener);
				} catch (SecurityException e) {
					logger.error(e.getMessage(), e);
				}
			}

			if (networkEnabled) {
				networkLocationListener = new LocationAdapter() {

					@Override
					public void onLocationChanged(Location location) {
						updateLocation(location);
					}

					@Override
					public void closeLocation() {
						if (locationManager != null) {
							try {
								locationManager.removeUpdates(networkLocationListener);
							} catch (SecurityException e) {
								logger.error(e.getMessage(), e);
							}
						}

						networkLocationListener = null;
					}
				};

				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateTime, minUpdateDistance,
							networkLocationListener);
				} catch (SecurityException e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			// Disabling unregisters whichever auto-update listeners are currently referenced.
			if (gpsLocationListener != null) {
				try {
					locationManager.removeUpdates(gpsLocationListener);
				} catch (SecurityException e) {
					logger.error(e.getMessage(), e);
				}
			}

			if (networkLocationListener != null) {
				try {
					locationManager.removeUpdates(networkLocationListener);
				} catch (SecurityException e) {
					logger.error(e.getMessage(), e);
				}
			}

			// Resetting the flag allows the next autoUpdateLocation(true) to register new
			// listeners.
			checking = false;
		}
	}

	/**
	 * 是否是自动更新地址
	 * 
	 * @return 自动更新地址
	 */
	public boolean isAutoUpdateLocation() {
		return checking;
	}

	/**
	 * 更新地址
	 * 
	 * @param location
	 */
	private void updateLocation(Location location) {
		// Null fixes are ignored, leaving the cached record and any waiting thread untouched.
		if (location == null) {
			return;
		}

		LocationRecorder locationRecorder = new LocationRecorder();
		locationRecorder.time = System.currentTimeMillis();
		locationRecorder.location = location;

		// lastRecorder is replaced and signalled under the same lock the waiting thread in
		// location() holds. That thread therefore either sees the new fix before awaiting or is
		// woken by signalAll.
		lock.lock();
		try {
			lastRecorder = locationRecorder;

			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Asks for the enabled provider that best matches fine accuracy and low power, with cost
	 * allowed; the true argument limits the choice to enabled providers.
	 */
	private String getBestProvider(LocationManager locationManager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 较高精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗

		return locationManager.getBestProvider(criteria, true);
	}

	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	private LocationRecorder lastRecorder;

	/**
	 * A fix is valid only if one exists and it was recorded at most maxValidTime ms ago. With
	 * 5,000,000 ms, a fix recorded 6,000 s earlier gives delta 6,000,000, which is over the limit,
	 * so it is stale.
	 */
	private boolean hasValidateLocation() {
		LocationRecorder recorder = lastRecorder;
		if (recorder != null) {
			long delta = System.currentTimeMillis() - recorder.time;

			return delta <= maxValidTime;
		}

		return false;
	}

	/**
	 * 获取地址，此方法为异步方法，需要结合callback回调使用 callback将得到消息{@link ICallback#SUCCESS}
	 * 或者{@link ICallback#ERROR}, 成功后可以获取Object对象Location
	 * 
	 * @param callback
	 *            ICallback用于获取异步方法的状态
	 */
	public void getLocation(final ICallback callback) {
		// Defaults to waiting 60,000 ms, one minute.
		getLocation(callback, 60 * 1000l);
	}

	/**
	 * 获取地址，此方法为异步方法，需要结合callback回调使用 callback将得到消息{@link ICallback#SUCCESS}
	 * 或者{@link ICallback#ERROR}, 成功后可以获取Object对象Location
	 * 
	 * @param callback
	 *            ICallback用于获取异步方法的状态
	 * @param timeout
	 *            超时时间
	 */
	public void getLocation(final ICallback callback, final long timeout) {
		PermissionCallback permissionCallback = new PermissionCallback() {

			@Override
			public void onPermissionGranted(String[] permissions) {
				location(callback, timeout);
			}

			@Override
			public void onPermissionDeclined(String[] permissions) {
				// A declined permission reports ERROR at once, and no location request is made.
				callback.callback(ICallback.ERROR, "无权限访问位置信息");
			}
		};
		String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION };
		String reason = "APP需要赋予访问位置的权限，不开启将无法正常工作！";
		PermissionHelper.requestPermissions(permissions, reason, permissionCallback);
	}

	/**
	 * A fresh cached fix is delivered on the calling thread. Otherwise the result arrives later on
	 * a new background thread.
	 */
	private void location(final ICallback callback, final long timeout) {
		if (!hasValidateLocation()) {
			final LocationManager locationManager = getLocationManager();

			String provider = getBestProvider(locationManager);

			// The first fix updates the cache and then unregisters this listener, so it stops once
			// the request is served.
			final LocationListener listener = new LocationAdapter() {
				@Override
				public void onLocationChanged(Location location) {
					updateLocation(location);

					try {
						locationManager.removeUpdates(this);
					} catch (SecurityException e) {
						logger.error(e.getMessage(), e);
					}
				}

				@Override
				public void closeLocation() {
					if (locationManager != null) {
						try {
							locationManager.removeUpdates(this);
						} catch (SecurityException e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
			};

			try {
				// Zero time and distance ask for every update, so the first fix is delivered as
				// soon as the provider has one.
				locationManager.requestLocationUpdates(provider, 0, 0, listener);
			} catch (SecurityException e) {
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			new Thread() {
				@Override
				public void run() {

					lock.lock();
					try {
						// Checking under the lock before awaiting avoids waiting the full timeout
						// when a fix already arrived after registration. await returns on a
						// signal, a timeout or a spurious wakeup, and the check below decides the
						// outcome in every case.
						if (!hasValidateLocation()) {
							condition.await(timeout, TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
					} finally {
						lock.unlock();
					}

					try {
						if (hasValidateLocation()) {
							// The cached fix here may come from the auto-update listeners rather
							// than from this request's listener.
							callback.callback(ICallback.SUCCESS, lastRecorder.location);
						} else {
							// no fix came: the one-shot listener stops its provider
							((LocationAdapter) listener).closeLocation();
							callback.callback(ICallback.ERROR, "定位超时");
						}
					} catch (Exception e) {
						// Exceptions thrown by the callback are logged, so they do not escape the
						// worker thread.
						logger.error(e.getMessage(), e);
					}
				}

			}.start();

		} else {
			try {
				callback.callback(ICallback.SUCCESS, lastRecorder.location);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 获取最后一次的地址
	 * 
	 * @return 地址
	 */
	public Location getLastKnownLocation() {
		// Returns the cached fix whatever its age, or null if none was recorded; no provider is
		// queried.
		LocationRecorder recorder = lastRecorder;
		if (recorder == null) {
			return null;
		}

		return recorder.location;
	}

}

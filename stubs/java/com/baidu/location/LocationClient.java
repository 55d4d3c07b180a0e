// Stand-in for the Baidu location SDK, which is not served: fixes come from Android's LocationManager, addresses from its Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locates while started: asks Android's providers the option names for fixes, every scan span
 * (or once, below 1000 ms, and again on each requestLocation), and hands each to the registered
 * listeners on the main thread, with its address when the option asks for one. With no provider
 * on, or no permission, requestLocation hands on a failure.
 */
public class LocationClient {

	private final Context context;
	private final Geocoder geocoder;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (option.scanSpan < 1000) {
				getLocationManager().removeUpdates(this);
			}
			deliver(new BDLocation(location, option.isNeedAddress ? address(location) : null));
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized void start() {
		started = true;
		locate();
	}

	public synchronized void stop() {
		started = false;
		getLocationManager().removeUpdates(updates);
	}

	/**
	 * Asks for a fix now; only a started client locates.
	 */
	public synchronized void requestLocation() {
		if (started && (option.scanSpan < 1000 || providers().isEmpty())) {
			locate();
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The providers the option names that are on. */
	private List<String> providers() {
		List<String> names = new ArrayList<String>();
		if (option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
			names.add(LocationManager.GPS_PROVIDER);
		}
		if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
			names.add(LocationManager.NETWORK_PROVIDER);
		}
		names.retainAll(getLocationManager().getProviders(true));
		return names;
	}

	private void locate() {
		List<String> providers = providers();
		if (providers.isEmpty()) {
			deliver(new BDLocation("location failed: no location provider is on"));
			return;
		}
		try {
			for (String provider : providers) {
				getLocationManager().requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, updates,
						Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			deliver(new BDLocation("location failed: " + e.getMessage()));
		}
	}

	/** The Geocoder's address lines of the fix, null when it has none. */
	private String address(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			Address address = found.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				text.append(i == 0 ? "" : " ").append(address.getAddressLine(i));
			}
			return text.toString();
		} catch (IOException e) {
			return null;
		}
	}

	private void deliver(final BDLocation location) {
		main.post(new Runnable() {
			@Override
			public void run() {
				for (BDAbstractLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}

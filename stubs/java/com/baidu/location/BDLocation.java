// Stand-in for the Baidu location SDK, which is not served: one fix, or why there is none.
package com.baidu.location;

import android.location.Location;

/**
 * A fix from one of Android's location providers, in its own coordinates (WGS84, as the SDK
 * answers outside China), with the address the Geocoder gave for it; or a failure, whose
 * description tells why and holds no "success".
 */
public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String locTypeDescription;

	BDLocation(Location location, String addrStr) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.addrStr = addrStr;
		this.locTypeDescription = location.getProvider() + " location success";
	}

	BDLocation(String failure) {
		this.latitude = 0;
		this.longitude = 0;
		this.addrStr = null;
		this.locTypeDescription = failure;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The address of the fix, null when none was asked for or the Geocoder has none.
	 */
	public String getAddrStr() {
		return addrStr;
	}

	public String getLocTypeDescription() {
		return locTypeDescription;
	}
}

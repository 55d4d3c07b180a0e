// Stand-in for the Baidu location SDK, which is not served: what a LocationClient is asked to do.
package com.baidu.location;

/**
 * The options of a LocationClient. The mode, GPS, scan span and address ones decide which of
 * Android's providers it asks, how often, and whether it looks the address up; the others are
 * about the SDK's own service, coordinates and reports, which the stand-in does not have.
 */
public class LocationClientOption {

	public enum LocationMode {
		/** GPS and network */
		Hight_Accuracy,
		/** network only */
		Battery_Saving,
		/** GPS only */
		Device_Sensors
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	boolean openGps;
	int scanSpan;
	boolean isNeedAddress;

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Milliseconds between fixes while the client runs; below 1000 the SDK locates once.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	/** Fixes stay in the providers' WGS84 coordinates. */
	public void setCoorType(String coorType) {
	}

	public void setLocationNotify(boolean locationNotify) {
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException) {
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
	}
}

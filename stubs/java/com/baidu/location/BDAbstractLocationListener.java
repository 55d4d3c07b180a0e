// Stand-in for the Baidu location SDK, which is not served: the listener a LocationClient hands its fixes to.
package com.baidu.location;

/**
 * Receives the fixes of the LocationClient it is registered with, on the main thread.
 */
public abstract class BDAbstractLocationListener {

	public abstract void onReceiveLocation(BDLocation location);
}

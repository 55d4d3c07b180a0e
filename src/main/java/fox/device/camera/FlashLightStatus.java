/*
 * Flash on/off states; next() advances cyclically by ordinal, skipping states named in
 * CameraManager.mFlashLightNotSupport; valueOf(int) indexes by ordinal.
 */
package fox.device.camera;

import fox.device.camera.widget.CameraManager;

public enum FlashLightStatus {
	LIGHT_ON,
	LIGHT_OFF;

	public FlashLightStatus next() {
		int size = values().length;
		int nextOrdinal = (this.ordinal() + 1) % size;
		FlashLightStatus status = values()[nextOrdinal];
		// 跳过不能设置当前值的模式
		return CameraManager.mFlashLightNotSupport.contains(status.name()) ? status.next() : status;
	}

	public static FlashLightStatus valueOf(int code) {
		return values()[code];
	}
}

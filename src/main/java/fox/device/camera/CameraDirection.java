/*
 * Back and front camera facings; next() cycles between them by ordinal, and valueOf(int) returns
 * the constant at that index.
 */
package fox.device.camera;

public enum CameraDirection {
	CAMERA_BACK,                            //后置
	CAMERA_FRONT;                           //前置

	public CameraDirection next() {
		int size = values().length;
		int nextOrdinal = (this.ordinal() + 1) % size;
		return values()[nextOrdinal];
	}

	public static CameraDirection valueOf(int code) {
		return values()[code];
	}
}

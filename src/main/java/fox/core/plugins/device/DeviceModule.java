package fox.core.plugins.device;

/**
 * A device as the extension registers it.
 */
public class DeviceModule {

	public String type;

	public String typeName;

	public String deviceId;

	public String deviceName;

	public String bluetoothName;

	public String className;

	public String scope;
}

/*
 * Singleton that routes device commands from the web layer to device implementation classes. init,
 * which runs at most once until reset, loads the type names, the type-to-device-id mapping and
 * every device module declared under the device extension point, grouped by type. call picks one
 * module for a type, by the mapped device id, else by a paired Bluetooth device name, else the
 * first registered one. It then obtains that module's class through ObjectFactory and passes the
 * command on. Each public query and mapping method calls init first, so no separate setup call is
 * needed.
 */
package fox.core.plugins.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.core.ICallback;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {
    private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);
    private static DeviceManager instance = new DeviceManager();

    private DeviceMap deviceMapping;
    private DeviceTypeMap deviceTypeMapping;
    private String DEVICE_POINT = "fox.extension.device";
    /**
     * Keyed by device type; each list keeps the order in which modules were read, which decides
     * the default pick in findDeviceModule.
     */
    private Map<String, List<DeviceModule>> deviceRegister = new HashMap<String, List<DeviceModule>>();
    private boolean initialized = false;

    public static DeviceManager getInstance() {
        return instance;
    }

    /**
     * Builds {"code","message","data"} with null message or result replaced by "" and data always
     * turned to text, e.g. (0, null, 5) gives {"code":0,"message":"","data":"5"}; a JSON failure
     * yields an empty object.
     */
    private JSONObject createJsonResult(int status, String message, Object result) {
        JSONObject json = new JSONObject();
        try {

            json.put("code", status);

            if (message == null) {
                message="";
            }
            json.put("message", message);


            if (result == null) {
                result = "";
            }
            json.put("data", result.toString());

            return json;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return new JSONObject();//返回空的json
    }




    private void DeviceManager() {
    }

    /**
     * Synchronized so concurrent first callers load only once; the flag is set only after all
     * three loads have been made.
     */
    synchronized public void init() {
        if (initialized) {
            return;
        }
        //加载设备类型映射
        Activity activity = FXPlatform.getInstance().getMainActivity();
        // The type map is built before the extensions are read, because loadDeviceExtension looks
        // up and adds type names in it.
        deviceTypeMapping = new DeviceTypeMap(activity);
        //加载设备映射
        deviceMapping = new DeviceMap(activity);
        //加载extension point的device信息
        deviceRegister = loadDeviceExtension(activity,deviceTypeMapping);
        this.initialized = true;
    }

    synchronized public void reset() {
        // Only the flag is cleared; the loaded maps stay in use until the next init replaces them.
        this.initialized = false;
    }

    /**
     * Reads each config element of each extension into a DeviceModule and groups them by their
     * "type" attribute. A missing extension point gives an empty map, and an exception returns
     * whatever was grouped before it.
     */
    private Map<String, List<DeviceModule>> loadDeviceExtension(Context context,DeviceTypeMap deviceTypeMap) {
        Map<String, List<DeviceModule>> register = new HashMap<String, List<DeviceModule>>();
        try {
            ExtensionLoader loader = ExtensionLoader.getInstance(context);
            IExtensionPoint extensionPoint = loader.getExtensionPoint(DEVICE_POINT);
            if(extensionPoint == null) {
                return register;
            }
            IExtension[] extensions = extensionPoint.getExtensions();
            for(IExtension ext: extensions) {
                ext.getAttribute("brand");

                IConfigElement[] elems = ext.getConfigElements();
                for(IConfigElement elem: elems) {
                    String type = elem.getAttribute("type");
                    String typeName = deviceTypeMap.get(type);

                    if(typeName == null) {
                        typeName = elem.getAttribute("typeName");
                        if (typeName == null) {
                            typeName = "未知设备";
                        }
                        // A type unknown to the type map gets the element's typeName, or a fixed
                        // fallback name, and is stored in the custom layer so later queries can
                        // list it.
                        deviceTypeMap.put(type,typeName);
                    }
                    String id = elem.getAttribute("devId");
                    String name = elem.getAttribute("devName");
                    String className = elem.getAttribute("class");
                    String scope = elem.getAttribute("scope");
                    String bluetoothName = elem.getAttribute("bluetoothName");

                    DeviceModule module = new DeviceModule();
                    module.type = type;
                    module.typeName = typeName;
                    module.deviceId = id;
                    module.bluetoothName = bluetoothName;
                    module.deviceName = name;
                    module.className = className;
                    module.scope = scope;

                    List<DeviceModule> list = register.get(type);
                    if(list == null) {
                        list = new ArrayList<DeviceModule>();
                        register.put(type,list);
                    }
                    list.add(module);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return register;
    }

    //查询可用的设备类型和设备型号
    public JSONObject getDeviceConfig() throws JSONException {
        this.init();
        Map<String, String> deviceTypes = this.deviceTypeMapping.getAll();
        JSONObject result = new JSONObject();
        for(String type: deviceTypes.keySet()) {
            String typeName = deviceTypes.get(type);
            JSONArray devices = new JSONArray();
            List<DeviceModule> modules = this.deviceRegister.get(type);
            if(modules != null) {
                int count = modules.size();
                for(int i = 0; i < count; i++) {
                    JSONObject json = new JSONObject();
                    DeviceModule module = modules.get(i);
                    json.put("devId",module.deviceId);
                    json.put("devName",module.deviceName);
                    devices.put(json);
                }
            }
            JSONObject typeInfo = new JSONObject();
            typeInfo.put("type",type);
            typeInfo.put("typeName",typeName);

            typeInfo.put("devices",devices);
            result.put(type,typeInfo);
        }
        return result;
    }

    //查询设备类型与设备型号映射关系
    public JSONObject getDeviceMap() throws JSONException {
        this.init();
        return this.deviceMapping.getAllAsJson();
    }

    //设置设备类型和设备型号的映射关系
    public void setDeviceMap(String data) throws JSONException {
        this.init();
        JSONObject json = JsonHelper.parser(data);
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            String key = it.next();
            String value = json.getString(key);
            map.put(key, value);
        }
        this.deviceMapping.putAll(map);
    }

    //将指令传递到具体的执行模块
    public void call(final String type, String action, String data, final ICallback callback) {
        this.init();
        DeviceModule module = findDeviceModule(type);
        if(module == null) {
            String msg = String.format("the device type[%s] no exist",type);
            callback.callback(ICallback.ERROR,msg);
            return;
        } else {
            String msg = String.format("call device type[%s],id[%s],name[%s]",type,module.deviceId,module.deviceName);
            logger.info(msg);
        }
        Scope scope = Scope.prototype;
        // Only the exact value "singleton" selects the singleton scope; any other or missing value
        // gives a prototype instance.
        if("singleton".equals(module.scope)) {
            scope = Scope.singleton;
        }
        try {
            IDevice device = (IDevice) ObjectFactory.getInstance().get(module.className, scope);
            device.call(type,action,data,callback);
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg,e);
            callback.callback(ICallback.ERROR,msg);
        }
    }

    /**
     * Example: modules [A with bluetoothName "PRN", B with "SCN"]; a mapped id "B" gives B, a
     * mapped id matching neither gives A; with no mapping, autoSearch on and a paired device
     * "SCN-01", B; with autoSearch off or no Bluetooth adapter, A.
     */
    private DeviceModule findDeviceModule(String type) {
        List<DeviceModule> list = this.deviceRegister.get(type);
        if(list == null) {
            return null;
        }
        DeviceModule result = null;
        String deviceId = null;
        try {
            deviceId = this.deviceMapping.get(type);
        } catch (Exception e) {
            // A lookup failure is logged and treated as no mapped id.
            logger.error(e.getMessage(),e);
        }
        int count = list.size();
        if(count > 0) {
            result = list.get(0);
            if(deviceId != null) {
                //如果指定了设备id，按设备id查找
                for(int i = 0; i < count; i++) {
                    DeviceModule module = list.get(i);
                    if(deviceId.equals(module.deviceId)) {
                        result = module;
                        break;
                    }
                }
            } else {
                ConfigPreference preference = ConfigPreference.getInstance();
                // autoSearch is read from the "device" section and defaults to true.
                boolean autoSearch = preference.getBoolean("device", "autoSearch", true);
                if (autoSearch) {
                    BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                    if(blueadapter != null) {
                        Set<BluetoothDevice> pairedDevices = blueadapter.getBondedDevices();
                        for(int i = 0; i < count; i++) {
                            DeviceModule module = list.get(i);
                            if(module.bluetoothName != null) {
                                //如果指定了蓝牙设备，按蓝牙更新
                                boolean exists = false;
                                for(BluetoothDevice device : pairedDevices){
                                    String deviceName = device.getName();
                                    // Prefix match, so a bluetoothName of "PRN" matches a paired
                                    // device named "PRN-58A".
                                    if (deviceName != null && deviceName.startsWith(module.bluetoothName)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists) {
                                    result = module;
                                    // The first module in list order with a matching paired device
                                    // wins; modules without a bluetoothName are skipped.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}

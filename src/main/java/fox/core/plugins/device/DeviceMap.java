/*
 * Two-layer map from device type to device id: a base file and a custom file, each a FileMap on a
 * path taken from a string resource and resolved by FileAccessor. Reads prefer the custom layer,
 * writes go only to the custom layer, and getAll merges both with custom entries winning. Every
 * FileMap failure is logged and swallowed, giving null or partial results.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备映射
 */
public class DeviceMap {
    private static Logger logger = LoggerFactory.getLogger(DeviceMap.class);

    private FileMap devMap;
    private FileMap customDevMap;
    private String encoding = "UTF-8";

    public DeviceMap(Context context) {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        try {
            Resources resources = context.getResources();
            String deviceMappingPath = resources.getString(R.string.fox_core_device_mapping);
            File devFile = fileAccessor.getFile(deviceMappingPath);
            // If building the base map throws, the custom map is never set either; its accessors
            // then catch the resulting exception and log it.
            devMap = new FileMap(devFile.getAbsolutePath(),encoding);

            String customMappingPath = resources.getString(R.string.fox_core_custom_device_mapping);
            File customDevFile = fileAccessor.getFile(customMappingPath);
            customDevMap = new FileMap(customDevFile.getAbsolutePath(),encoding);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    public String get(String key) {
        String value = null;
        try {
            value = customDevMap.get(key);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        // Base fallback, e.g. custom has no "01" while base has "01=A", giving "A"; once custom
        // holds "01=B", "B" is returned.
        if(value == null) {
            try {
                value = devMap.get(key);
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
            }
        }
        return value;
    }

    public void put(String key, String value) {
        try {
            // Only the custom layer is written, so the base file keeps its entries.
            customDevMap.put(key, value);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    public void putAll(Map<String, String> map) {
        try {
            customDevMap.putAll(map);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    public Map<String, String> getAll() {
        Map<String, String> value = new HashMap<String, String>();
        try {
            Map<String, String> map = devMap.getAll();
            value.putAll(map);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        try {
            Map<String, String> map = customDevMap.getAll();
            // Custom entries are added second, so they replace base entries with the same key.
            value.putAll(map);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return value;
    }

    /**
     * Flat JSON object of the merged map, one string property per type.
     */
    public JSONObject getAllAsJson() throws JSONException {
        Map<String, String> map = getAll();
        JSONObject json = new JSONObject();
        for(String key : map.keySet()){
            json.put(key,map.get(key));
        }
        return json;
    }
}

/*
 * Two-layer map from device type to display name: a base map loaded once from a bundled raw
 * properties resource, and a custom FileMap on a path taken from a string resource. Lookups prefer
 * the custom layer, writes go only to the custom layer, and getAll merges both with custom entries
 * winning. DeviceManager writes here the names of types it first meets in extensions.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;
import fox.core.util.PropertiesUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTypeMap {
    private static Logger logger = LoggerFactory.getLogger(DeviceTypeMap.class);
    /**
     * Only read after construction, so added names live in the custom layer alone.
     */
    private Map<String,String> devTypeMap;
    private FileMap customDevTypeMap;
    private String encoding = "UTF-8";


    public DeviceTypeMap(Context context) {
        Resources resources = context.getResources();
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(R.raw.devicetype_mapping);
            devTypeMap = PropertiesUtil.load(inputStream, encoding);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            // An unreadable resource leaves an empty base map, so names then come only from the
            // custom layer.
            devTypeMap = new HashMap<String,String>();
        } finally {
            // Closed in finally whether or not loading succeeded; close failures are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch(Exception ee) {
                    //ignore
                }
            }
        }

        // Unlike the base map, the custom file is set up outside any try, so a failure here is
        // thrown out of the constructor and out of DeviceManager.init.
        String customMappingPath = resources.getString(R.string.fox_core_deviceType_mapping);
        FileAccessor fileAccessor = FileAccessor.getInstance();
        File customDevFile = fileAccessor.getFile(customMappingPath);
        customDevTypeMap = new FileMap(customDevFile.getAbsolutePath(),encoding);
    }

    public String get(String key) {
        String value = null;
        try {
            value = customDevTypeMap.get(key);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        if(value == null) {
            // Base fallback, e.g. custom lacks "01" while the base resource has "01=Printer",
            // giving "Printer".
            value = devTypeMap.get(key);
        }
        return value;
    }

    public void put(String key, String value) {
        try {
            customDevTypeMap.put(key, value);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    public void putAll(Map<String, String> map) {
        try {
            customDevTypeMap.putAll(map);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    public Map<String, String> getAll() {
        Map<String, String> value = new HashMap<String, String>();
        // Base first and custom second, so a custom "01=Label printer" overrides a base
        // "01=Printer" in the result.
        value.putAll(devTypeMap);
        try {
            Map<String, String> map = customDevTypeMap.getAll();
            value.putAll(map);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return value;
    }

    public JSONObject getAllAsJson() throws JSONException {
        Map<String, String> map = getAll();
        JSONObject json = new JSONObject();
        for(String key : map.keySet()){
            json.put(key,map.get(key));
        }
        return json;
    }
}

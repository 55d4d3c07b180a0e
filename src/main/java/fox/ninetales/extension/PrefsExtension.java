/*
 * Reads preference values from the preferences extension point into a key-to-value map. Each
 * element's "key" attribute names the value, and its "type" attribute steers
 * PropertyLoader.parserValue in converting the element's content; a repeated key keeps the last
 * value read.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于偏好配置解析
 **/
public class PrefsExtension {
    private static String PREFS_POINT = "fox.extension.preferences";
    private Map<String, Object> properties = new HashMap<String, Object>();

    public PrefsExtension(Context context) throws Exception {
        IExtensionPoint extensionPoint = ExtensionLoader.getInstance(context).getExtensionPoint(PREFS_POINT);
        if (extensionPoint == null) {
            return;
        }
        IExtension[] extensions = extensionPoint.getExtensions();
        for (IExtension extension : extensions) {
            IConfigElement[] elements = extension.getConfigElements();
            for (IConfigElement element : elements) {
                properties.put(element.getAttribute("key"), PropertyLoader.parserValue(element, element.getAttribute("type")));
            }
        }
    }


    public Object get(String key) {
        return properties.get(key);
    }

    /**
     * Returns a copy, so callers can change the map without touching the stored preferences.
     */
    public Map<String, Object> getAll(){
        Map<String, Object> result = new HashMap<String, Object>();
        result.putAll(properties);
        return result;
    }

}//end class

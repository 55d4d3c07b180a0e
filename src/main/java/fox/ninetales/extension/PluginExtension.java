/*
 * Keeps a registry of plugin entries keyed by name, first filled from the plugin extension point
 * and later extendable through add(). For each element it resolves the app types the plugin
 * applies to, the onload flag and its "property" children, then stores a PluginEntry. Entries with
 * a repeated name, whether loaded or added, replace the earlier one.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginExtension {

    private static String PLUGIN_POINT = "fox.extension.plugin";

    private Map<String, PluginEntry> register = new HashMap<String, PluginEntry>();

    public PluginExtension(Context context) throws Exception {
        loadFromConfig(context);
    }

    /**
     * Can be called again after construction; it re-reads the extension point, replacing entries
     * with matching names and leaving others, including ones from add(), in place.
     */
    public void loadFromConfig(Context context) throws Exception {
        IExtensionPoint extensionPoint = ExtensionLoader.getInstance(context).getExtensionPoint(PLUGIN_POINT);
        if (extensionPoint == null) {
            return;
        }
        IExtension[] extensions = extensionPoint.getExtensions();
        for (IExtension extension : extensions) {
            IConfigElement[] elements = extension.getConfigElements();
            for (IConfigElement element : elements) {
                String name = element.getAttribute("name");
                String classPath = element.getAttribute("class");
                String text = element.getAttribute("text");
                String scope = element.getAttribute("scope");
                FXAppType[] appTypes = null;
                // A missing, blank or "*" scope means the default set; otherwise the scope is a
                // comma list such as "page, web_app", each trimmed part being passed to
                // FXAppType.parse.
                if (scope == null || scope.trim().length() == 0 || "*".equalsIgnoreCase(scope)) {
                    appTypes = getDefaultScope();
                } else {
                    String[] arr = scope.split(",");
                    List<FXAppType> list = new ArrayList<FXAppType>();
                    for (int i = 0; i < arr.length; i++) {
                        list.add(FXAppType.parse(arr[i].trim()));
                    }
                    appTypes = list.toArray(new FXAppType[0]);
                }
                // Only a case-insensitive "true" enables onload; a missing attribute or any other
                // text leaves it false.
                boolean onload = "true".equalsIgnoreCase(element.getAttribute("onload"));
                HashMap<String, Object> property = new HashMap<String, Object>();
                PropertyLoader.load(element, "property", property);
                PluginEntry entry = new PluginEntry(name, text, classPath, property, appTypes, onload);
                register.put(name, entry);

            }
        }
    }

    private FXAppType[] getDefaultScope() {
        // A new array is built on each call, so no two entries share the same scope array.
        return new FXAppType[]{FXAppType.H5_APP, FXAppType.WEB_APP, FXAppType.PAGE};
    }

    public PluginEntry get(String name) {
        return register.get(name);
    }

    /**
     * The returned map is a copy, so adding or removing keys in it leaves the registry unchanged;
     * the entries themselves are shared.
     */
    public Map<String, PluginEntry> getAll() {
        Map<String, PluginEntry> result = new HashMap<String, PluginEntry>();
        result.putAll(register);
        return result;
    }

    public void add(String name, PluginEntry entry) {
        register.put(name, entry);
    }
}

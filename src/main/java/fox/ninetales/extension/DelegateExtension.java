/*
 * Maps each interface name to the delegate entry that implements it, read from the delegate
 * extension point. When several elements name the same interface, only the one with the highest
 * priority is kept. Lookups through get(String) return null for interfaces with no delegate.
 */
package fox.ninetales.extension;

import android.content.Context;
import android.util.Log;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class DelegateExtension {

    private static String DELEGATE_POINT="fox.extension.delegate";

    private Map<String,DelegateEntry> delegateEntryMap=null;

    public DelegateExtension(Context context) {
        delegateEntryMap=loadDelegateExtension(context);
    }

    public DelegateEntry get(String interfaces){
        return delegateEntryMap.get(interfaces);
    }

    /**
     * Any exception while reading is logged and the entries gathered up to that point are still
     * returned, so construction itself never fails.
     */
    private Map<String,DelegateEntry> loadDelegateExtension(Context context) {
        Map<String,DelegateEntry> map = new HashMap<String, DelegateEntry>();
        try {
            IExtensionPoint extensionPoint = ExtensionLoader.getInstance(context).getExtensionPoint(DELEGATE_POINT);
            IExtension[] extensions = extensionPoint.getExtensions();
            for (IExtension extension : extensions) {
                IConfigElement[] elements = extension.getConfigElements();
                for (IConfigElement element : elements) {
                    String interfaces = element.getAttribute("interface");
                    String classPath = element.getAttribute("class");
                    String priorityStr=element.getAttribute("priority");
                    int priority=0;
                    try{
                        // A missing or non-numeric priority counts as 0.
                        priority=priorityStr!=null?Integer.parseInt(priorityStr):0;
                    }catch(Exception e){
                        priority=0;
                    }
                    DelegateEntry old=map.get(interfaces);
                    // The strict comparison keeps the first of equal priorities. Example:
                    // priorities "5", "abc", then "7" for one interface: 5 is stored, "abc"
                    // becomes 0 and loses, 7 replaces 5.
                    if(old==null||old.getPriority()<priority){
                        map.put(interfaces, new DelegateEntry(interfaces, classPath,priority));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("fox", e.getMessage(), e);
        }
        return map;
    }
}

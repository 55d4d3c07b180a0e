/*
 * Maps web view container names to class paths from the webview extension point and remembers
 * which name is the default. get(String) resolves a null name to that default, and get() is the
 * shortcut for it.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class WebViewExtension {
    private static String WEBVIEW_POINT = "fox.extension.webview";
    private Map<String, String> register = new HashMap<String, String>();
    /**
     * Set to the last element marked default="true", or to the first name read when none is
     * marked; stays null if the extension point is absent.
     */
    private String defaultName;

    public WebViewExtension(Context context) throws Exception {
        IExtensionPoint extensionPoint = ExtensionLoader.getInstance(context).getExtensionPoint(WEBVIEW_POINT);
        if (extensionPoint == null) {
            return;
        }
        IExtension[] extensions = extensionPoint.getExtensions();
        String firstName=null;
        for (IExtension extension : extensions) {
            IConfigElement[] elements = extension.getConfigElements();
            for (IConfigElement element : elements) {
                String name = element.getAttribute("name");
                if(firstName==null){
                    firstName=name;
                }
                String classPath = element.getAttribute("class");
                //是否为默认容器
                if("true".equalsIgnoreCase(element.getAttribute("default"))){
                    defaultName=name;
                };
                // A repeated name keeps the class path of the last element read.
                register.put(name, classPath);
            }
        }
        if(defaultName==null){
            defaultName=firstName;
        }
    }


    /**
     * Example: elements "a" and "b", with only "b" marked default; get(null) and get() return b's
     * class path, get("a") returns a's, and an unknown name returns null.
     */
    public String get(String name) {
        if(name==null){
            name=defaultName;
        }
        return register.get(name);
    }

    public String get(){
        return this.get(null);
    }
}

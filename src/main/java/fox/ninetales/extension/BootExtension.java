/*
 * Builds the ordered list of boot entries declared under the boot extension point. The constructor
 * first gathers, per declared name, its config element and the names in its "depend" children,
 * then walks every name depth-first through checkAndConstructDependRelation so that each
 * dependency lands in sortList before the modules that need it. Finally each sorted name is paired
 * with its "class" attribute and exposed through get(). A dependency cycle or a dependency on an
 * unregistered name aborts construction with an exception.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于预启动配置解析
 **/
public class BootExtension {
    private static String BOOT_POINT = "fox.extension.boot";
    /**
     * Stays empty when the boot extension point is absent; otherwise holds entries in dependency
     * order, dependencies first.
     */
    private List<BootEntry> list = new ArrayList<BootEntry>();

    public BootExtension(Context context) throws Exception {
        Map<String, IConfigElement> registry = new HashMap<String, IConfigElement>();
        Map<String, Set<String>> registryDepend = new HashMap<String, Set<String>>();
        IExtensionPoint extensionPoint = ExtensionLoader.getInstance(context).getExtensionPoint(BOOT_POINT);
        if (extensionPoint == null) {
            return;
        }
        IExtension[] extensions = extensionPoint.getExtensions();
        for (IExtension extension : extensions) {
            IConfigElement[] elements = extension.getConfigElements();
            for (IConfigElement element : elements) {
                //注册Boot映射
                String name = element.getAttribute("name");
                // A later element with the same name replaces the earlier one here and in
                // registryDepend, so both maps always share the same key set.
                registry.put(name, element);
                //注册依赖关系
                Set<String> depends = new HashSet<String>();
                for (IConfigElement depend : element.getChildren("depend")) {
                    depends.add(depend.getAttribute("name"));
                }
                registryDepend.put(name, depends);
            }
        }
        List<String> sortList = new LinkedList<String>();
        // HashMap key order is not fixed, so modules with no dependency link between them may come
        // out in any relative order.
        for (String key : registryDepend.keySet()) {
            if (sortList.contains(key)) {
                continue;
            }
            // Each root gets a fresh checked set holding the modules on the path being walked; a
            // dependency already on that path is reported as a cycle.
            checkAndConstructDependRelation(key, registryDepend, new HashSet<String>(), sortList);
        }
        int size = sortList.size();
        for (int i = 0; i < size; i++) {
            String key = sortList.get(i);
            // Every name in sortList is a registryDepend key or passed the containsKey check, and
            // both maps share keys, so this lookup finds an element.
            String classPath = registry.get(key).getAttribute("class");
            BootEntry entry = new BootEntry(key, classPath);
            list.add(entry);
        }
    }

    /**
     * Appends key after all of its dependencies, depth-first. Example: A depends on B and B on C;
     * walking A marks A, walks B, which marks B and walks C; C has no dependencies and is
     * appended, then B, then A, giving [C, B, A]. For A to B to A, walking B finds A already in
     * checked and throws.
     */
    private static void checkAndConstructDependRelation(String key, Map<String, Set<String>> registryDepend, Set<String> checked, List<String> sortList) throws Exception {
        Set<String> dependSet = registryDepend.get(key);
        if (dependSet != null) {
            for (String element : dependSet) {
                if (checked.contains(element)) {
                    throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块[" + key + "]的依赖关系[" + element + "]");
                }
            }
            checked.add(key);
            for (String element : dependSet) {
                if (!registryDepend.containsKey(element)) {
                    throw new Exception("预启动模块[" + element + "],没有注册");
                }
                // A module listing itself passes the checked test above, since it is recorded
                // there only after that test; it is caught here.
                if (key.equals(element)) {
                    throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块[" + key + "]的依赖关系");
                }
                checkAndConstructDependRelation(element, registryDepend, checked, sortList);
            }
            // Removing key on the way back limits checked to the current path, so two modules
            // sharing a dependency are not reported as a cycle.
            checked.remove(key);
        }
        // The contains check keeps a module reached by several paths to a single place in the
        // order.
        if (!sortList.contains(key)) {
            sortList.add(key);
        }
    }


    public List<BootEntry> get() {
        return list;
    }

}//end class

/*
 * Maps an interface, or a string key, to an implementation class name registered in a
 * DelegateExtension. It then asks the ObjectFactory for a fresh prototype-scoped instance of that
 * class. The single instance is built when the class loads and reads FXPlatform's context, so the
 * platform must already hold a context by then.
 */
package fox.ninetales.delegate;

import android.content.Context;

import fox.ninetales.FXPlatform;
import fox.ninetales.extension.DelegateExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

public class DelegateManager {

    private static DelegateManager instance = new DelegateManager();

    public static DelegateManager getInstance() {
        return instance;
    }

    private DelegateExtension delegateExtension;

    public DelegateManager() {
        Context context = FXPlatform.getInstance().getContext();
        this.delegateExtension = new DelegateExtension(context);
    }

    @SuppressWarnings("unchecked")
    public <T> T getDelegate(Class<T> interClass) throws Exception {
        if (interClass == null) {
            return null;
        }
        String key = interClass.getName();
        // The lookup key is the interface's fully qualified name, the same kind of key the string
        // overload accepts.
        String className = delegateExtension.get(key).getClassName();
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        // The cast is unchecked because of erasure, so a class that does not implement T fails
        // only where the caller assigns the result.
        return (T) objectFactory.get(className, Scope.prototype);
    }

    public Object getDelegate(String key) throws Exception {
        if (key == null) {
            return null;
        }
        String className = delegateExtension.get(key).getClassName();
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        return objectFactory.get(className, Scope.prototype);
    }

}

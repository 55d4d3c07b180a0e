/*
 * Abstract base for web view implementations chosen by name at run time. create looks the name up
 * in a WebViewExtension registry, loads that class through the context's class loader and invokes
 * its constructor. The registry is built once, from the first caller's context, under the class
 * lock.
 */
package fox.ninetales.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fox.ninetales.extension.WebViewExtension;

import java.lang.reflect.Constructor;

public abstract class FXWebView extends FrameLayout implements FXWebViewEngine {

    private static WebViewExtension register;

    public static final synchronized FXWebView create(String webViewName, Context context) throws Exception {
        if (register == null) {
            register = new WebViewExtension(context);
        }
        String className = register.get(webViewName);
        ClassLoader classLoader = context.getClassLoader();
        Class<?> loadClazz = classLoader.loadClass(className);
        // Implementations must declare a public constructor taking only a Context; otherwise
        // getConstructor throws NoSuchMethodException.
        Constructor<?> constructor = loadClazz.getConstructor(Context.class);
        return (FXWebView) constructor.newInstance(context);
    }

    public static FXWebView create(Context context) throws Exception {
        return create(null, context);
    }

    public FXWebView(Context context) {
        this(context, null);
    }

    public FXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

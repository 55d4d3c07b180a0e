/*
 * Lets a plugin expose its own methods to script calls by name. initialize scans the runtime class
 * for methods carrying an annotation whose name ends in JavascriptInterface and maps them by
 * method name. Each execute overload converts its arguments down to FXArgs; the FXArgs version
 * looks up the action, turns every argument into a string, clones this object, attaches the call's
 * callback context to the clone and invokes the method through MethodInvoker. The callback,
 * success, error, process and fireEvent helpers all go through that per-call context, which is set
 * only on the clone that execute creates. Unknown actions and thrown exceptions come back as a
 * JSON error object instead of propagating.
 */
package fox.ninetales;

import android.util.Log;

import fox.ninetales.engine.FXWebView;
import fox.ninetales.prototype.MethodInvoker;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FXProxy extends FXPlugin implements Cloneable{

    /**
     * Keyed by method name alone, so when two annotated methods share a name only the one seen
     * last in getDeclaredMethods order is kept.
     */
    private Map<String, Method> methodMap = new HashMap<String, Method>();

    private FXInterface fxInterface;

    private FXCallbackContext callbackContext;

    /**
     * Matches on the suffix of each annotation's canonical name, so any annotation type called
     * JavascriptInterface qualifies, whatever its package; a null array yields false.
     */
    private boolean isJavascriptInterface(Annotation[] annotations){
        if(annotations == null){
            return false;
        }

        for(int i = 0; i < annotations.length; i++){
            String annotationName = annotations[i].annotationType().getCanonicalName();
            if(annotationName.endsWith("JavascriptInterface")){
                return true;
            }
        }

        return false;
    }

    public final void initialize(FXInterface fxInterface, FXWebView fxWebView){
        this.fxInterface = fxInterface;

        // getDeclaredMethods covers only the runtime class itself, so annotated methods declared
        // in a superclass of the plugin are not registered.
        Method[] methods = this.getClass().getDeclaredMethods();
        int len = methods.length;
        for(int i = 0; i < len; i++){
            Annotation[] annotations = methods[i].getAnnotations();
            if(isJavascriptInterface(annotations)){
                String methodName = methods[i].getName();
                methodMap.put(methodName, methods[i]);
            }
        }
    }

    public FXInterface getFxInterface() {
        return fxInterface;
    }

    @Override
    public final Object execute(String action, String jsonString, FXCallbackContext callbackContext) throws JSONException {
        return this.execute(action,new JSONArray(jsonString),callbackContext);
    }

    @Override
    public final Object execute(String action, JSONArray jsonArray, FXCallbackContext callbackContext) {
        return this.execute(action,new FXArgs(jsonArray),callbackContext);
    }
    public void callback(boolean keepCallback, FXPluginResult.Status status, Object data){
        callbackContext.callback(keepCallback,status,data);
    }

    public void callback(FXPluginResult.Status status, Object data){
        callbackContext.callback(false,status,data);
    }

    public void callback(FXPluginResult.Status status, JSONObject data){
        callbackContext.callback(false,status,data.toString());
    }

    public void success(Object data){
        callback(FXPluginResult.Status.SUCCESS,data);
    }

    public void error(Object data){
        callback(FXPluginResult.Status.ERROR,data);
    }

    public void process(Object data){
        callbackContext.process(data);
    }

    public void fireEvent(String event, String data){
        callbackContext.fireEvent(event,data);
    }

    public void fireEvent(String event){
        callbackContext.fireEvent(event);
    }

    public boolean isAsync(){
        return callbackContext.isAsync();
    }


    @Override
    public final Object execute(String action, FXArgs args, FXCallbackContext callbackContext) {
        // An action with no registered method returns an error object, {"code": ERROR's value,
        // "data": "not such method"}, instead of throwing.
        Method m =  methodMap.get(action);
        if(m == null){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", FXPluginResult.Status.ERROR.value());
                jsonObject.put("data","not such method");
                return jsonObject;
            }catch (Exception e){
                Log.e("fox",e.getMessage());
            }
            return new JSONObject();
        }
        // Each argument is flattened with optString, so target methods receive strings; an args
        // list of length 0 gives an empty array.
        String[] params = new String[args.length()];
        for(int i = 0; i < params.length; i++){
            params[i] = args.optString(i);
        }
        try {
            // Each call runs on a clone that carries this call's callbackContext, so the helpers
            // reach the right caller even when calls overlap.
            FXProxy proxy = (FXProxy)this.clone();
            proxy.callbackContext = callbackContext;
            return MethodInvoker.invoke(proxy, m, params);
        }catch (Exception e){
            // Reflection wraps exceptions thrown by the target in InvocationTargetException;
            // unwrapping puts the method's own message into the returned error object.
            Throwable t = e;
            if(e instanceof InvocationTargetException){
                t = ((InvocationTargetException) e).getTargetException();
            }
            String error = t.getMessage();
            Log.e("fox",error,t);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", FXPluginResult.Status.ERROR.value());
                jsonObject.put("data",error);
                return jsonObject;
            }catch (Exception ex){
                Log.e("fox",ex.getMessage());
            }
            return new JSONObject();
        }
    }
}

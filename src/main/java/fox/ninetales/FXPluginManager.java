package fox.ninetales;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.extension.PluginEntry;
import fox.ninetales.extension.PluginExtension;
import fox.ninetales.extension.PrefsExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FXPluginManager {

  private FXWebView rootWebView;
  private PluginExtension pluginExtension;
  private PrefsExtension prefsExtension;
  private Map<String, FXPlugin> pluginMap = new HashMap();
  private FXInterface fxInterface;
  private boolean isInitialized;

  public FXPluginManager() {
  }

  public void init(FXInterface fxInterface, FXWebView rootWebView) throws Exception {

    Log.i("fox", "Fox init()");

    isInitialized = true;
    this.onPause(false);
    this.onDestroy();

    Context context = fxInterface.getContext();
    this.fxInterface = fxInterface;
    this.rootWebView = rootWebView;
    pluginExtension = new PluginExtension(context);
    prefsExtension = new PrefsExtension(context);

    pluginMap.clear();

    this.startupPlugins();

  }

  private void startupPlugins() {

    Map<String, PluginEntry> all = pluginExtension.getAll();
    for(String serviceName : all.keySet()) {
      PluginEntry entry = all.get(serviceName);
      if(entry.isOnload()) {
        try {
          this.getPlugin(serviceName, rootWebView);
        } catch(Exception e) {
          Log.e("fox", e.getMessage(), e);
        }
      }
    }

  }

  private boolean checkScope(FXAppType appType, PluginEntry entry) {
    boolean accessible = false;
    FXAppType[] scopes = entry.getScopes();
    for(int i = 0 ; i < scopes.length ; i++) {
      if(appType.equals(scopes[i])) {
        accessible = true;
        break;
      }
    }
    return accessible;
  }

  private FXPlugin getPlugin(String serviceName, FXWebView webView) throws Exception {
    if(pluginMap.containsKey(serviceName)) {
      FXPlugin plugin = pluginMap.get(serviceName);
      plugin.setWebView(webView);
      return plugin;
    } else {
      PluginEntry entry = pluginExtension.get(serviceName);
      if(entry == null) {
        return null;
      }
      FXPlugin plugin = (FXPlugin) ObjectFactory.getInstance().get(entry.getClazz(), Scope.prototype);

      FXPreferences preferences = new FXPreferences(entry.getProperties(), prefsExtension.getAll());

      plugin.privateInitialize(entry.getName(), fxInterface, rootWebView, preferences);
      plugin.setWebView(webView);
      pluginMap.put(serviceName, plugin);
      return plugin;
    }
  }


  private String getURL(FXWebView webView) {
    final String[] url = new String[1];
    Runnable runnable = new Runnable() {
      public void run() {
          url[0] = webView.getUrl();
      }
    };

    fxInterface.runOnUIThread(runnable, false);

    return url[0];
  }

  public Object execute(String serviceName,
                      String action,
                      String jsonString,
                      FXCallbackContext callbackContext,
                      FXWebView webView, FXAppType appType) {
    try {
      PluginEntry entry = pluginExtension.get(serviceName);
      if(entry != null && this.checkScope(appType, entry)) {
        FXPlugin plugin = this.getPlugin(serviceName, webView);
        if(this.shouldAllowBridgeAccess(webView, this.getURL(webView))) {
          return plugin.execute(action, jsonString, callbackContext);
        }
      }

      String errorMsg = String.format("plugin[%s] cannot found or cannot access", serviceName);

      Log.w("fox", errorMsg);

      if(!callbackContext.isAsync()) {
        JSONObject result = new JSONObject();
        result.put("status", FXPluginResult.Status.ERROR.value());
        result.put("data", errorMsg);
        return result;
      }

      callbackContext.error(errorMsg);

    } catch(Exception e) {
      String errorMsg = e.getMessage();
      Log.e("fox", errorMsg, e);
      if(!callbackContext.isAsync()) {
        try {
          JSONObject result = new JSONObject();
          result.put("status", FXPluginResult.Status.ERROR.value());
          result.put("data", errorMsg);
          return result;
        } catch(Exception e1) {}
      } else {
        callbackContext.error(errorMsg);
      }
    }
    return true;
  }


  public Object sendMessage(String serviceName, String id, Object data) {
    try {
      FXPlugin plugin = this.getPlugin(serviceName, null);
      return plugin.onMessage(id, data);
    } catch(Exception e) {
      String errorMsg = e.getMessage();
      Log.e("fox", errorMsg, e);
    }
    return null;
  }

  /**
   * Called when a message is sent to plugin.
   *
   * @param id           The message id
   * @param data         The message data
   * @return             The first non-null plugin result, or null.
   */
  public Object sendMessage(String id, Object data) {
    for(FXPlugin plugin : pluginMap.values()) {

      if(plugin != null) {

        try

        {
          Object obj = plugin.onMessage(id, data);
          if(obj != null) {
            return obj;
          }
        } catch(Exception e) {
          String errorMsg = e.getMessage();
          Log.e("fox", errorMsg, e);
        }

      }
    }
    return null;
  }

  /**
   * Called when the activity is paused.
   */
  public void onPause(boolean multitasking) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onPause(multitasking);
      }
    }
  }

  /**
   * Called when the activity will start interacting with the user.
   * @param   multitasking      Flag indicating if multitasking is turned on for app.
   */
  public void onResume(boolean multitasking) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onResume(multitasking);
      }
    }
  }

  /**
   * Called when the activity is becoming visible to the user.
   */
  public void onStart() {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onStart();
      }
    }
  }

  /**
   * Called when the activity is no longer visible to the user.
   */
  public void onStop() {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onStop();
      }
    }
  }

  /**
   * Called when the activity is to be shut down.
   */
  public void onDestroy() {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onDestroy();
      }
    }
  }

  /**
   * Called when the activity receives a new intent.
   */
  public void onNewIntent(Intent intent) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onNewIntent(intent);
      }
    }
  }

  /**
   * Collects the saved state of each plugin, keyed by service name.
   */
  public Bundle onSaveInstanceState() {
    Bundle state = new Bundle();
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        Bundle pluginState = plugin.onSaveInstanceState();
        if(pluginState != null) {
          state.putBundle(plugin.getServiceName(), pluginState);
        }
      }
    }
    return state;
  }

  /**
   * Called when the Configuration has changed.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.onConfigurationChanged(newConfig);
      }
    }
  }

  /**
   * Called when the WebView's page is loading.
   *
   * @param url            The URL that is being loaded.
   */
  public void onPageStarted(FXWebView webView, String url) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        plugin.onPageStarted(url);
      }
    }
  }

  /**
   * Called when the WebView's page finished loading.
   *
   * @param url            The URL that has been loaded.
   */
  public void onPageFinished(FXWebView webView, String url) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        plugin.onPageFinished(url);
      }
    }
  }

  /**
   * Asks the plugins whether the url may be loaded.
   *
   * @param url to the url that WebView is about to load.
   * @return The first non-null plugin answer, or true if no plugin decides.
   */
  public Boolean shouldAllowRequest(FXWebView webView, String url) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        Boolean allow;
        plugin.setWebView(webView);
        if((allow = plugin.shouldAllowRequest(url)) != null) {
          return allow;
        }
      }
    }
    return true;
  }

  /**
   * Returns a 403 response for requests that are not allowed, otherwise the first
   * plugin response.
   *
   * @param request to the url that WebView is about to load.
   * @return Return null to allow the default behavior.
   *         Return a WebResourceResponse to have it's response set as the response to the request.
   */
  public WebResourceResponse shouldInterceptRequest(FXWebView webView, WebResourceRequest request) {

    if(!this.shouldAllowRequest(webView, request.getUrl().toString())) {
      // return error
      try {
        Map<String, String> headers = new HashMap<String, String>();
        byte[] data = "not allow access".getBytes("UTF-8");
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        return new WebResourceResponse("text/html", "UTF-8", 403, "not allow access", headers, is);
      } catch(Exception e) {
        Log.e("fox", e.getMessage(), e);
      }
    }

    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        WebResourceResponse response;
        if((response = plugin.shouldInterceptRequest(request)) != null) {
          return response;
        }
      }
    }
    return null;
  }

  /**
   * Asks the plugins whether the WebView may navigate to the url.
   *
   * @param url to the url that WebView is about to navigate to
   * @return The first non-null plugin answer, or true if no plugin decides.
   */
  public Boolean shouldAllowNavigation(FXWebView webView, String url) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        Boolean allow;
        plugin.setWebView(webView);
        if((allow = plugin.shouldAllowNavigation(url)) != null) {
          return allow;
        }
      }
    }
    return true;
  }

  /**
   * Asks the plugins whether the page at the url may access the bridge.
   *
   * @param url to the url of the page sending the bridge message
   * @return The first non-null plugin answer, or true if no plugin decides.
   */
  public Boolean shouldAllowBridgeAccess(FXWebView webView, String url) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        Boolean allow;
        plugin.setWebView(webView);
        if((allow = plugin.shouldAllowBridgeAccess(url)) != null) {
          return allow;
        }
      }
    }
    return true;
  }

  /**
   * Called when the WebView does not trust the SSL certificate
   */
  public boolean onReceivedSslError(FXWebView webView, FXSslErrorHandler handler, FXSslError error) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        Boolean res;
        if((res = plugin.onReceivedSslError(handler, error))) {
          return res;
        }
      }
    }
    return false;
  }

  /**
   * Called when the WebView needs to provide a client certificate
   */
  public boolean onReceivedClientCertRequest(FXWebView webView, ClientCertRequest request) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        Boolean res;
        if((res = plugin.onReceivedClientCertRequest(request))) {
          return res;
        }
      }
    }
    return false;
  }

  public void onConsoleMessage(FXWebView webView, ConsoleMessage consoleMessage) {
    for(FXPlugin plugin : pluginMap.values()) {
      if(plugin != null) {
        plugin.setWebView(webView);
        plugin.onConsoleMessage(consoleMessage);
      }
    }
  }

}

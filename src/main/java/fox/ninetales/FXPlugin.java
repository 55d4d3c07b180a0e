package fox.ninetales;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class for plugins.
 *
 * The execute method is called by the Plugin Manager.
 */
public class FXPlugin {
    protected FXWebView webView;
    protected FXWebView rootWebView;
    protected FXInterface fxInterface;

    protected FXPreferences preferences;
    private String serviceName;

    public final void privateInitialize(String serviceName, FXInterface fxInterface, FXWebView webView, FXPreferences preferences) {
      this.serviceName = serviceName;
      this.fxInterface = fxInterface;
      this.rootWebView = webView;
      this.webView = webView;
      this.preferences = preferences;

      this.initialize(fxInterface, webView);
      this.pluginInitialize();
    }

    public FXWebView getRootWebView() {
      return rootWebView;
    }

    public void setWebView(FXWebView webView) {
      this.webView = webView;
    }

    public FXWebView getWebView() {
      return webView;
    }

    public String getServiceName() {
      return serviceName;
    }

    public void initialize(FXInterface fxi, FXWebView view) {}

    protected void pluginInitialize() {}

    /**
     * Parses the JSON arguments and executes the request.
     *
     * @param action The action to execute.
     * @param jsonString JSON array string of arguments for the plugin.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return The result of the sync or async action.
     */
    public Object execute(String action, String jsonString, FXCallbackContext callbackContext) throws JSONException {
      return this.execute(action, new JSONArray(jsonString), callbackContext);
    }

    public Object execute(String action, JSONArray jsonArray, final FXCallbackContext callbackContext) {
      FXArgs args = new FXArgs(jsonArray);
      return this.execute(action, args, callbackContext);
    }

    public Object execute(String action, final FXArgs args, final FXCallbackContext callbackContext) {
      if(callbackContext.isAsync()) {
        return this.asyncExecute(action, args, callbackContext);
      } else {
        return this.syncExecute(action, args);
      }
    }

    /**
     * Executes a sync action and optionally sends a result back to Javascript.
     *
     * @param action The action to execute.
     * @param args FXArgs for the plugin.
     * @return The result returned to Javascript.
     */
    public Object syncExecute(String action, FXArgs args) {
      return true;
    }

    /**
     * Executes a async action and optionally sends a result back to Javascript.
     *
     * @param action The action to execute.
     * @param args FXArgs for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     */
    public boolean asyncExecute(String action, final FXArgs args, final FXCallbackContext callbackContext) {
      return true;
    }

    /**
     * Allows the plugin to decide whether it should handle the url (aka intercept the url load).
     *
     * @param url to the url that WebView is about to load.
     * @return Return null to allow the default behavior.
     *         Return true to have the url load immediately.
     *         Return false to override the url load.
     */
    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    /**
     * Override this method so that your plugin can handle the new WebResourceRequest/Response API
     *
     * @param request to the url that WebView is about to load.
     * @return Return null to allow the default behavior.
     *         Return a WebResourceResponse to have it's response set as the response to the request.
     */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    /**
     * Allows the plugin to decide whether it should navigate to the url(aka intercept the url navigate).
     *
     * @param url to the url that WebView is about to navigate to
     * @return Return null to allow the default behavior.
     *         Return true to have the url navigate immediately.
     *         Return false to override the url navigate.
     */
    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    /**
     * Allows the plugin to decide whether it should access to the url(aka intercept the new bridge message).
     *
     * @param url to the url that WebView is about to navigate to
     * @return Return null to allow the default behavior.
     *         Return true to have the url load immediately.
     *         Return false to override the url load.
     */
    public Boolean shouldAllowBridgeAccess(String url) {
        return this.shouldAllowNavigation(url);
    }

    /**
     * Called when the WebView does not trust the SSL certificate
     */
    public boolean onReceivedSslError(FXSslErrorHandler handler, FXSslError error) {
        return false;
    }

    /**
     * Called when the WebView needs to provide a client certificate
     */
    public boolean onReceivedClientCertRequest(ClientCertRequest request) {
        return false;
    }

    public void onConsoleMessage(ConsoleMessage consoleMessage) {
      ;
    }

    /**
     * Called when the activity is to be shut down.
     */
    public void onDestroy() {}

    /**
     * Called when a message is sent to plugin.
     *
     * @param id           The message id
     * @param data         The message data
     * @return             Object to stop propagation or null
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Called when the activity receives a new intent.
     */
    public void onNewIntent(Intent intent) {}

    /**
     * Called when the activity is paused.
     */
    public void onPause(boolean multitasking) {}

    /**
     * Called when the activity will start interacting with the user.
     */
    public void onResume(boolean multitasking) {}

    /**
     * Called when the activity is becoming visible to the user.
     */
    public void onStart() {}


    /**
     * Called when the activity is no longer visible to the user.
     */
    public void onStop() {}

    /**
     * Called when the activity saves its instance state.
     */
    public Bundle onSaveInstanceState() { return null; }

    /**
     * Called when the WebView's page finished loading.
     *
     * @param url            The URL that has been loaded.
     */
    public void onPageFinished(String url) {}

    /**
     * Called when the WebView's page is loading.
     *
     * @param url            The URL that is being loaded.
     */
    public void onPageStarted(String url) {}

    public void onConfigurationChanged(Configuration newConfig) {}

}

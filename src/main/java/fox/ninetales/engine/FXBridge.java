/*
 * Binds one FXWebView to the plugin manager. It configures the view's settings and clients, and
 * sends page, navigation, request, SSL and console callbacks to the manager and to an optional
 * state listener. For apps not scoped OTHER it also exposes a script interface whose exec calls
 * run plugins. Results and events return to the page as generated calls to window.fxBridge
 * functions, run on the UI thread. Events addressed to another app name are relayed through the
 * bridge set. View, manager and set are held weakly, so each must stay referenced elsewhere.
 */
package fox.ninetales.engine;

import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class FXBridge {

    /**
     * Page-side functions that native code calls to deliver events and plugin results; the page
     * script has to define them.
     */
    private static final String TriggerName = "window.fxBridge.triggerEvent";
    private static final String CallbackName = "window.fxBridge.callbackFromNative";
    /**
     * Name under which JSBridgeProxy is visible to page script; it is registered only for scopes
     * other than OTHER.
     */
    private static final String BridgeProxyName = "_FOX_SYS_BRIDGE";

    private String appName;
    private FXAppType appScope;
    private WeakReference<FXWebView> weakWebView;
    private WeakReference<FXPluginManager> weakPluginManager;
    private WeakReference<FXBridgeSet> weakBridgeSet;
    /**
     * Optional and replaceable at any time, so every client callback checks it for null before
     * use.
     */
    private FXWebStateListener webStateListener;

    /**
     * Package-private; FXBridgeSet.install creates bridges and registers each under its view's
     * hash.
     */
    FXBridge(String appName, FXAppType appScope, FXWebView webView, FXPluginManager pluginManager, FXBridgeSet bridgeSet) {
        this.appName = appName;
        this.appScope = appScope;
        this.weakWebView = new WeakReference<FXWebView>(webView);
        this.weakPluginManager = new WeakReference<FXPluginManager>(pluginManager);
        this.weakBridgeSet = new WeakReference<FXBridgeSet>(bridgeSet);
        init(webView, pluginManager);
    }

    private void init(final FXWebView webView, final FXPluginManager pluginManager) {
        // OTHER apps get only JavaScript enabled and no bridge proxy, so their pages cannot call
        // plugins; every other scope gets the full settings plus the proxy.
        if (appScope == FXAppType.OTHER) {
            FXWebSettings webSettings = webView.getSettings();
            initSimpleWebSetting(webSettings);
            webView.setWebClient(initWebClient(pluginManager));
            webView.setWebUIClient(initWebUIClient(webView, pluginManager));
        } else {
            FXWebSettings webSettings = webView.getSettings();
            initWebSetting(webSettings);
            webView.setWebClient(initWebClient(pluginManager));
            webView.setWebUIClient(initWebUIClient(webView, pluginManager));
            webView.addJavascriptInterface(new JSBridgeProxy(), BridgeProxyName);
        }
    }

    private void initWebSetting(FXWebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File URLs may load, but script running in them cannot read other files or cross-origin
        // content.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
    }

    private void initSimpleWebSetting(FXWebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    private FXWebClient initWebClient(final FXPluginManager pluginManager) {
        return new FXWebClient() {
            @Override
            public void onPageStarted(FXWebView view, String url) {
                // Listener errors are logged and swallowed, so the plugin manager still receives
                // the event.
                if (webStateListener != null) {
                    try {
                        webStateListener.onPageStarted(view, url);
                    } catch (Exception e) {
                        Log.e("fox", e.getMessage(), e);
                    }
                }
                pluginManager.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(FXWebView view, String url) {
                if (webStateListener != null) {
                    try {
                        webStateListener.onPageFinished(view, url);
                    } catch (Exception e) {
                        Log.e("fox", e.getMessage(), e);
                    }
                }
                pluginManager.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(FXWebView view, String url) {
                // Navigation is always taken over here: a refused URL is dropped, an allowed one
                // is loaded into the same view, and returning true stops default handling in both
                // cases.
                boolean allow = pluginManager.shouldAllowNavigation(view, url);
                if (!allow) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request) {
                return pluginManager.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(FXWebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedHttpAuthRequest(FXWebView view, FXHttpAuthHandler handler, String host, String realm) {
            }

            @Override
            public void onReceivedSslError(FXWebView view, FXSslErrorHandler handler, FXSslError error) {
                pluginManager.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request) {
                pluginManager.onReceivedClientCertRequest(view, request);
            }
        };
    }

    private FXWebUIClient initWebUIClient(final FXWebView webView, final FXPluginManager pluginManager) {
        return new FXWebUIClient() {
            @Override
            public void onProgressChanged(FXWebView view, int newProgress) {
                if (webStateListener != null) {
                    try {
                        // Reports the bridge's own captured view rather than the callback's view
                        // argument.
                        webStateListener.onProgressChanged(webView, newProgress);
                    } catch (Exception e) {
                        Log.e("fox", e.getMessage(), e);
                    }
                }
            }

            @Override
            public boolean onJsPrompt(FXWebView view, String url, String message, String defaultValue, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsAlert(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsConfirm(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every console message goes to the plugin manager together with the bridge's
                // view.
                pluginManager.onConsoleMessage(webView, consoleMessage);
                return true;
            }
        };
    }

    public String getAppName() {
        return appName;
    }

    public FXAppType getAppScope() {
        return appScope;
    }

    public FXWebView getWebView() {
        return weakWebView.get();
    }

    public void setWebStateListener(FXWebStateListener webStateListener) {
        this.webStateListener = webStateListener;
    }

    /**
     * The view is fetched inside the runnable, so it must still be reachable when the UI thread
     * runs the task.
     */
    public void loadURL(final String url) {
        FXThreadExecutor.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl(url);
            }
        });
    }

    public void callback(FXPluginResult pluginResult) {
        final String js = generateCallbackJS(pluginResult);
        FXThreadExecutor.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().evaluateJavascript(js, null);
            }
        });
    }

    /**
     * When the name matches, only this bridge's page receives the event, even if other bridges
     * share the name. Otherwise every bridge registered under that name is called; each of those
     * matches itself and evaluates the script. If no bridge has the name, a warning is logged.
     */
    public void fireEvent(String eventName, String JSONString, String appName) {
        if (this.appName.equals(appName)) {
            final String js = generateTriggerJS(eventName, JSONString);
            FXThreadExecutor.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().evaluateJavascript(js, null);
                }
            });
        }
        else {
            List<FXBridge> bridgeList = weakBridgeSet.get().getByName(appName);
            int size = bridgeList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    FXBridge bridge = bridgeList.get(i);
                    bridge.fireEvent(eventName, JSONString, appName);
                }
            } else {
                Log.w("fox", String.format("can not find the bridge[%s]", appName));
            }
        }
    }

    public void fireEvent(String eventName, String JSONString) {
        this.fireEvent(eventName, JSONString, this.appName);
    }

    public void fireEvent(String eventName) {
        // An empty payload makes generateTriggerJS emit a call with the event name only.
        this.fireEvent(eventName, "");
    }

    /**
     * Builds callbackFromNative(keepCallback,"id","status"[,data]). NO_RESULT is sent as the
     * SUCCESS status with no data argument. For example, keepCallback true and id cb1 give
     * window.fxBridge.callbackFromNative(true,"cb1","<success value>"). Other statuses append
     * getEncodeData unquoted, so it must already be a valid script expression.
     */
    private String generateCallbackJS(FXPluginResult pluginResult) {
        FXPluginResult.Status status = pluginResult.getStatus();
        if (FXPluginResult.Status.NO_RESULT.equals(status)) {
            return CallbackName + "(" + pluginResult.isKeepCallback() + ",\"" + pluginResult.getCallbackId()
                    + "\",\"" + FXPluginResult.Status.SUCCESS.value() + "\")";
        } else {
            return CallbackName + "(" + pluginResult.isKeepCallback() + ",\"" + pluginResult.getCallbackId()
                    + "\",\"" + pluginResult.getStatus().value() + "\"," + pluginResult.getEncodeData() + ")";
        }
    }

    private String generateTriggerJS(String eventName, String JSONString) {
        if (JSONString == null || JSONString.length() == 0) {
            return TriggerName + "(\"" + eventName + "\")";
        }
        // The payload is quoted into a string literal the page must parse itself: event ready with
        // {"a":1} becomes window.fxBridge.triggerEvent("ready","{\"a\":1}").
        return TriggerName + "(\"" + eventName + "\"," + JSONObject.quote(JSONString) + ")";
    }

    private Object onExecute(String service, String action, String argsJSONString, String referrer) {
        FXWebView webView = getWebView();
        FXAppType appScope = this.appScope;
        FXPluginManager pluginManager = weakPluginManager.get();
        // With a usable referrer, the context is built with true and the referrer; otherwise it
        // wraps only this bridge.
        if (isNull(referrer)) {
            return pluginManager.execute(service, action, argsJSONString, new FXCallbackContext(this), webView, appScope);
        } else {
            return pluginManager.execute(service, action, argsJSONString, new FXCallbackContext(this, true, referrer), webView, appScope);
        }
    }

    private boolean isNull(String s) {
        // Null, empty and "undefined" in any case all count as absent, since script-supplied
        // arguments can arrive as the literal text undefined.
        return (s == null || s.length() == 0 || "undefined".equalsIgnoreCase(s));
    }

    /**
     * exec returns the plugin's immediate result, wrapped by FXPluginResult.wrapData and
     * serialized to JSON; any later result reaches the page through callback.
     */
    private class JSBridgeProxy implements FXJsInterface {
        @Override
        public String exec(String service, String action, String argsJSONString, String referrer) {
            Object callbackResult = onExecute(service, action, argsJSONString, referrer);
            JSONObject pluginResult = FXPluginResult.wrapData(callbackResult);
            return pluginResult.toString();
        }
    }

}

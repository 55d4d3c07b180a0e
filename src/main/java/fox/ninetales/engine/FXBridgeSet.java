/*
 * Keeps a process-wide registry of bridges keyed by their web view's hash code. The first install
 * on a view creates its bridge and later installs reuse it; both then load the URL. init must run
 * before the first install, since new bridges take the plugin manager from it. Lookups by app name
 * work on a copy of the map and return every matching bridge.
 */
package fox.ninetales.engine;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPluginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FXBridgeSet {

    private static FXBridgeSet instance = new FXBridgeSet();

    public static FXBridgeSet getInstance() {
        return instance;
    }

    /**
     * Entries remain until unInstall removes them; the bridges hold their views only weakly.
     */
    private Map<Integer, FXBridge> bridgeMap = new ConcurrentHashMap<>();
    private WeakReference<FXInterface> weakFxInterface;
    private WeakReference<FXPluginManager> weakPluginManager;

    public void init(FXInterface fxInterface, FXPluginManager pluginManager) {
        weakFxInterface = new WeakReference<>(fxInterface);
        weakPluginManager = new WeakReference<>(pluginManager);
    }

    private FXInterface getInterface() {
        return weakFxInterface.get();
    }

    private FXPluginManager getPluginManager() {
        return weakPluginManager.get();
    }

    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url) {
        return this.install(appName, appScope, webView, url, null);
    }

    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url, FXWebStateListener webStateListener) {
        FXBridge bridge;
        // A reused bridge keeps the name and scope it was created with; only the listener and URL
        // from this call are applied.
        if (this.has(webView)) {
            bridge = this.get(webView);
        } else {
            bridge = new FXBridge(appName, appScope, webView, getPluginManager(), this);
            int viewHash = webView.hashCode();
            bridgeMap.put(viewHash, bridge);
        }
        // A null listener leaves any listener set earlier in place.
        if (webStateListener != null) {
            bridge.setWebStateListener(webStateListener);
        }
        bridge.loadURL(url);
        return true;
    }

    public FXBridge get(FXWebView webView) {
        int viewHash = webView.hashCode();
        return bridgeMap.get(viewHash);
    }

    public List<FXBridge> getByName(String appName) {
        Map<Integer, FXBridge> map = new HashMap<>();
        synchronized (bridgeMap) {
            map.putAll(bridgeMap);
        }
        List<FXBridge> bridgeList = new ArrayList<>();
        for (Map.Entry<Integer, FXBridge> entry : map.entrySet()) {
            FXBridge bridge = entry.getValue();
            // appName must be non-null, and a bridge whose name is null never matches.
            if (appName.equals(bridge.getAppName())) {
                bridgeList.add(bridge);
            }
        }
        return bridgeList;
    }

    public boolean has(FXWebView webView) {
        int viewHash = webView.hashCode();
        return bridgeMap.containsKey(viewHash);
    }

    public void unInstall(FXWebView webView) {
        int viewHash = webView.hashCode();
        bridgeMap.remove(viewHash);
    }
}

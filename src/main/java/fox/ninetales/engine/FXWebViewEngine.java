/*
 * Pages are loaded with or without extra headers. FXJsInterface objects are exposed under a name,
 * and scripts run with an optional result callback. Page and UI events are routed to an attached
 * FXWebClient and FXWebUIClient.
 */
package fox.ninetales.engine;

import android.webkit.ValueCallback;

import java.util.Map;

/**
 * What the framework needs of a web view, whatever engine implements it.
 */
public interface FXWebViewEngine {

    /**
     * The name given here is the one removeJavascriptInterface takes to drop the object again.
     */
    void addJavascriptInterface(FXJsInterface jsInterface, String interfaceName);

    void removeJavascriptInterface(String interfaceName);

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    String getOriginalUrl();

    String getUrl();

    FXWebSettings getSettings();

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void setWebClient(FXWebClient webClient);

    void setWebUIClient(FXWebUIClient webUIClient);

    void setWebContentsDebuggingEnabled(boolean enabled);
}

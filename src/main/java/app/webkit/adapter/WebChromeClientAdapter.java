package app.webkit.adapter;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fox.ninetales.engine.FXWebUIClient;
import fox.ninetales.engine.FXWebView;

/**
 * Bridges WebChromeClient callbacks to an FXWebUIClient. It passes the engine's FXWebView instead
 * of the Android WebView each callback receives.
 */
public class WebChromeClientAdapter extends WebChromeClient {
    public FXWebView webView;
    public FXWebUIClient client;

    public WebChromeClientAdapter(FXWebView webView, FXWebUIClient client) {
        this.webView = webView;
        this.client = client;
    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return client.onConsoleMessage(consoleMessage);
    }

    /**
     * Returning true tells WebView that the client will answer through jsResult. Returning false
     * lets WebView show its default dialog.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        JsAlertResultAdapter jsResult = new JsAlertResultAdapter(this, result);
        return client.onJsAlert(webView, url, message, jsResult);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        JsConfirmResultAdapter jsResult = new JsConfirmResultAdapter(this, result);
        return client.onJsConfirm(webView, url, message, jsResult);
    }

    /**
     * defaultValue is the prompt's initial text and is passed through unchanged.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JsPromptResultAdapter jsResult = new JsPromptResultAdapter(this, result);
        return client.onJsPrompt(webView, url, message, defaultValue, jsResult);
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        client.onProgressChanged(webView, newProgress);
    }
}

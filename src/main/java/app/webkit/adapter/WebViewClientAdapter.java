package app.webkit.adapter;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fox.ninetales.engine.FXWebClient;
import fox.ninetales.engine.FXWebView;

/**
 * Bridges WebViewClient callbacks to an FXWebClient. It substitutes the engine's FXWebView for the
 * Android WebView argument.
 */
public class WebViewClientAdapter extends WebViewClient {
    public FXWebView webView;
    public FXWebClient client;

    public WebViewClientAdapter(FXWebView webView, FXWebClient client){
        this.webView = webView;
        this.client = client;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(webView, url);
    }

    /**
     * The favicon bitmap is dropped, so the client only sees the URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(webView, url);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        client.onReceivedClientCertRequest(webView, request);
    }


    /**
     * Flattens WebResourceError into a code, description text and URL. This overload fires for
     * subresources as well as the main frame.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        client.onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(),
                request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        HttpAuthHandlerAdapter authHandler = new HttpAuthHandlerAdapter(this, handler);
        client.onReceivedHttpAuthRequest(webView, authHandler, host, realm);
    }

    /**
     * The load stays paused until the client calls proceed or cancel on errorHandler.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SslErrorHandlerAdapter errorHandler = new SslErrorHandlerAdapter(handler);
        SslErrorAdapter errorAdapter = new SslErrorAdapter(this, error);

        client.onReceivedSslError(webView, errorHandler, errorAdapter);
    }

    /**
     * This runs on a background thread, not the UI thread. Returning null lets WebView load the
     * request itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return client.shouldInterceptRequest(webView, request);
    }

    /**
     * Only the URL reaches the client. Returning true stops WebView from loading it, and returning
     * false lets the load continue.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return client.shouldOverrideUrlLoading(webView, url);
    }
}

/*
 * Engine-neutral hooks for loading a page: start and finish, whether to override a URL,
 * intercepting a request, load errors, and HTTP-auth, SSL and client-certificate challenges. The
 * auth and SSL challenges carry a handler through which they are answered.
 */
package fox.ninetales.engine;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface FXWebClient {

    void onPageStarted(FXWebView view, String url);

    void onPageFinished(FXWebView view, String url);

    boolean shouldOverrideUrlLoading(FXWebView view, String url);

    WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request);

    void onReceivedError(FXWebView view, int errorCode, String description, String failingUrl);

    void onReceivedHttpAuthRequest(FXWebView view, FXHttpAuthHandler handler, String host, String realm);

    void onReceivedSslError(FXWebView view, FXSslErrorHandler handler, FXSslError error);

    void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request);
}

/*
 * Told when a fragment has made its web view, along with the progress view that belongs with it.
 */
package fox.ninetales.app.handler;

import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXWebView;

public interface WebViewFragmentHandler {

    void onCreatedWebView(FXWebView webView, FXProgressView progressView);
}

/*
 * Follows a web view's loading: progress changes, then page start and finish.
 */
package fox.ninetales.engine;

public interface FXWebStateListener {

    void onProgressChanged(FXWebView view, int progress);

    void onPageStarted(FXWebView view, String url);

    void onPageFinished(FXWebView view, String url);
}

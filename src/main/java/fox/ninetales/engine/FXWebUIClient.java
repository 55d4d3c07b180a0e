/*
 * Page-facing UI hooks: load progress, console messages, and alert, confirm and prompt dialogs,
 * each dialog answered through the FXJsResult it carries.
 */
package fox.ninetales.engine;

import android.webkit.ConsoleMessage;

public interface FXWebUIClient {

    void onProgressChanged(FXWebView view, int newProgress);

    boolean onJsAlert(FXWebView view, String url, String message, FXJsResult result);

    boolean onJsConfirm(FXWebView view, String url, String message, FXJsResult result);

    boolean onJsPrompt(FXWebView view, String url, String message, String defaultValue, FXJsResult result);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);
}

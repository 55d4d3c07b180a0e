package app.webkit.adapter;

import android.webkit.HttpAuthHandler;

import fox.ninetales.engine.FXHttpAuthHandler;

/**
 * Wraps an HttpAuthHandler for FXHttpAuthHandler. The request stays pending until proceed or
 * cancel is called.
 */
public class HttpAuthHandlerAdapter implements FXHttpAuthHandler {
    public final WebViewClientAdapter owner;
    public final HttpAuthHandler handler;

    public HttpAuthHandlerAdapter(WebViewClientAdapter owner, HttpAuthHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void cancel() {
        handler.cancel();
    }

    @Override
    public void proceed(String username, String password) {
        handler.proceed(username, password);
    }

    @Override
    public boolean suppressDialog() {
        return false;
    }

    /**
     * This is true when the credentials stored for this host are suitable to pass to proceed.
     */
    @Override
    public boolean useHttpAuthUsernamePassword() {
        return handler.useHttpAuthUsernamePassword();
    }
}

package app.webkit.adapter;

import android.webkit.SslErrorHandler;

import fox.ninetales.engine.FXSslErrorHandler;

/**
 * Exposes Android's SslErrorHandler as FXSslErrorHandler; each call forwards unchanged to the
 * wrapped handler.
 */
public class SslErrorHandlerAdapter implements FXSslErrorHandler {
    public SslErrorHandler handler;

    public SslErrorHandlerAdapter(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void cancel() {
        handler.cancel();
    }

    @Override
    public void proceed() {
        handler.proceed();
    }
}

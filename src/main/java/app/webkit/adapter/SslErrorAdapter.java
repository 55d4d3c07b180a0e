package app.webkit.adapter;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import fox.ninetales.engine.FXSslError;

/**
 * Exposes SslError as FXSslError. owner records which WebViewClientAdapter produced it.
 */
public class SslErrorAdapter implements FXSslError {

    public final WebViewClientAdapter owner;
    public final SslError error;

    public SslErrorAdapter(WebViewClientAdapter owner, SslError error) {
        this.owner = owner;
        this.error = error;
    }

    /**
     * Error codes are SslError's constants. The parameter shadows the field, so this.error names
     * the wrapped SslError.
     */
    @Override
    public boolean addError(int error) {
        return this.error.addError(error);
    }

    @Override
    public SslCertificate getCertificate() {
        return error.getCertificate();
    }

    @Override
    public int getPrimaryError() {
        return error.getPrimaryError();
    }

    @Override
    public boolean hasError(int error) {
        return this.error.hasError(error);
    }
}

/*
 * An SSL error as the engine reports it: its certificate, its primary error code, and checks for
 * further codes.
 */
package fox.ninetales.engine;

import android.net.http.SslCertificate;

public interface FXSslError {

    boolean addError(int error);

    SslCertificate getCertificate();

    int getPrimaryError();

    boolean hasError(int error);
}

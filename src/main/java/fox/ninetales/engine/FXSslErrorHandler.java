/*
 * Settles an SSL error by letting the load proceed or cancelling it.
 */
package fox.ninetales.engine;

public interface FXSslErrorHandler {

    void cancel();

    void proceed();
}

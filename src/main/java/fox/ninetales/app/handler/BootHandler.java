package fox.ninetales.app.handler;

import fox.ninetales.FXProgressContext;

/**
 * Receives the progress and the end of the boot sequence.
 */
public interface BootHandler {

    void onBootStart();

    void onBootProcess(String msg, double rate);

    void onBootFinished(FXProgressContext.Status[] status, double rate);

    void onBootException(String exception);
}

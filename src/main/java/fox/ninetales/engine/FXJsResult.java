/*
 * Answers a page's alert, confirm or prompt dialog: cancel, confirm, or confirm with text.
 */
package fox.ninetales.engine;

public interface FXJsResult {

    void cancel();

    void confirm();

    void confirmWithResult(String result);
}

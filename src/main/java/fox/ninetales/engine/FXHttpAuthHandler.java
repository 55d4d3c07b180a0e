/*
 * Answers an HTTP authentication challenge by proceeding with credentials or by cancelling.
 */
package fox.ninetales.engine;

public interface FXHttpAuthHandler {

    void cancel();

    void proceed(String username, String password);

    boolean suppressDialog();

    boolean useHttpAuthUsernamePassword();
}

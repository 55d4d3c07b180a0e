/*
 * A checked exception that keeps its message together with the cause.
 */
package fox.core.security;

public class IllegalPasswordException extends Exception {

	public IllegalPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}

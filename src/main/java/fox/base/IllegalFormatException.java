/*
 * Checked exception the extension registry throws when its XML input does not begin at a document
 * start.
 */
package fox.base;

public class IllegalFormatException extends Exception {

	public IllegalFormatException() {
		super();
	}

	public IllegalFormatException(String message) {
		super(message);
	}

	public IllegalFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}

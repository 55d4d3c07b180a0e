/*
 * Receives one notification: the action name and the content sent with it.
 */
package fox.ninetales.notification;

public interface IObserver {

	void onMessage(String name, Object content);
}

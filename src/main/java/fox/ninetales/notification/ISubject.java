package fox.ninetales.notification;

/**
 * Observers registered by action; a notification reaches every observer of its action.
 */
public interface ISubject {

	void addObserver(String action, IObserver observer);

	void removeObserver(String action);

	void removeObserver(String action, IObserver observer);

	void notifyObserver(String action, Object message);

	void asyncNotifyObserver(String action, Object message);
}

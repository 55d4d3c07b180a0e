/*
 * A static field set when the class loads hands every caller of getSubject the same
 * DefaultSubject.
 */
package fox.ninetales.notification;

import fox.ninetales.notification.subject.DefaultSubject;

/**
 * Holds the app's one subject.
 */
public class NotificationManager {

	private static ISubject subject = new DefaultSubject();

	public static ISubject getSubject() {
		return subject;
	}
}

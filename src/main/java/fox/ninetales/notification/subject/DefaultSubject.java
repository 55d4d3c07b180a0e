/*
 * Routes messages to observers grouped by action name, either on the caller's thread or on a new
 * thread. A read-write lock guards the map. Adding and removing take the write lock. Delivery
 * holds the read lock only while it copies the action's list, then calls the observers with no
 * lock held.
 */
package fox.ninetales.notification.subject;

import android.util.Log;

import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.ISubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DefaultSubject implements ISubject {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * An action's list is created on its first add and dropped once it is empty. Adds are not
	 * checked for duplicates, so an observer added twice is notified twice.
	 */
	private Map<String, List<IObserver>> observerRegisters = new HashMap<String, List<IObserver>>();

	public void addObserver(String action, IObserver observer) {

		lock.writeLock().lock();

		try {

			List<IObserver> observers = observerRegisters.get(action);
			if (observers == null) {

				observers = new LinkedList<IObserver>();
				observerRegisters.put(action, observers);
			}
			observers.add(observer);
		}

		finally {

			lock.writeLock().unlock();
		}
	}

	/**
	 * Drops every observer of the action at once.
	 */
	public void removeObserver(String action) {

		lock.writeLock().lock();

		try {

			observerRegisters.remove(action);
		}

		finally {

			lock.writeLock().unlock();
		}
	}

	public void removeObserver(String action, IObserver observer) {

		lock.writeLock().lock();

		try {

			List<IObserver> observers = observerRegisters.get(action);
			if (observers != null) {

				// indexOf compares with equals and returns the first match, so each call removes
				// one copy of a duplicated observer.
				int index = observers.indexOf(observer);
				if (index != -1) {

					observers.remove(index);
				}

				if (observers.size() == 0) {

					observerRegisters.remove(action);
				}
			}
		}

		finally {

			lock.writeLock().unlock();
		}
	}

	public void notifyObserver(String action, Object message) {

		List<IObserver> observerList = null;

		lock.readLock().lock();

		try {

			List<IObserver> list = observerRegisters.get(action);
			if (list != null) {

				// The copy lets an observer add or remove observers inside onMessage. Holding the
				// read lock there would block, because it cannot be upgraded to the write lock.
				observerList = new ArrayList<IObserver>();
				observerList.addAll(list);
			}
		}

		finally {

			lock.readLock().unlock();
		}

		if (observerList != null) {

			for (int i = 0; i < observerList.size(); i++) {

				IObserver observer = observerList.get(i);
				// A failure is logged and skipped, so the remaining observers still get the
				// message.
				try {

					observer.onMessage(action, message);
				}
				catch (Throwable e) {

					Log.e("fox", e.getMessage(), e);
				}
			}
		}
	}

	// TODO 优化为队列
	public void asyncNotifyObserver(final String action, final Object message) {

		final List<IObserver> observerList = new ArrayList<IObserver>();

		lock.readLock().lock();

		try {

			List<IObserver> list = observerRegisters.get(action);
			if (list != null) {

				observerList.addAll(list);
			}
		}

		finally {

			lock.readLock().unlock();
		}

		if (observerList.size() > 0) {
			// Each call starts its own thread, so messages from separate calls may arrive in any
			// order.
			Thread thread = new Thread() {

				@Override
				public void run() {

					for (int i = 0; i < observerList.size(); i++) {

						IObserver observer = observerList.get(i);
						try {

							observer.onMessage(action, message);
						}
						catch (Throwable e) {

							Log.e("fox", e.getMessage(), e);
						}
					}
				}
			};
			thread.start();
		}
	}
}

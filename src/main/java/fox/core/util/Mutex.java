package fox.core.util;

/**
 * A lock that is taken without waiting: obtain answers false while another holds it.
 */
public class Mutex {

	private boolean held = false;

	public synchronized boolean obtain() {
		if (held) {
			return false;
		}
		held = true;
		return true;
	}

	public synchronized void release() {
		held = false;
	}
}

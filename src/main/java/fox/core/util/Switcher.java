package fox.core.util;

/**
 * A flag a call turns on when it started something (the loading dialog) that its end must undo.
 */
public class Switcher {

	private volatile boolean on = false;

	public void on() {
		on = true;
	}

	public boolean isOn() {
		return on;
	}
}

package fox.core.plugins.natives;

/**
 * The class that serves an action, as the extension registers it.
 */
public class NativeModule {

	public String className;

	public String scope;

	public int priority;
}

/*
 * A fixed record of one delegate: the interface it serves, the name of its implementing class and
 * a priority, all stored as given with no checks.
 */
package fox.ninetales.extension;

/**
 * A delegate registered at fox.extension.delegate for an interface.
 */
public class DelegateEntry {

    /**
     * The interface is held as a single string.
     */
    private String interfaces;
    private String className;
    private int priority;

    public DelegateEntry(String interfaces, String className, int priority) {
        this.interfaces = interfaces;
        this.className = className;
        this.priority = priority;
    }

    public String getInterfaces() {
        return interfaces;
    }

    public String getClassName() {
        return className;
    }

    public int getPriority() {
        return priority;
    }
}

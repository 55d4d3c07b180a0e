/*
 * A fixed pair of a boot's name and its class name, both stored exactly as given.
 */
package fox.ninetales.extension;

/**
 * A boot registered at fox.extension.boot.
 */
public class BootEntry {

    private String name;
    private String clazz;

    public BootEntry(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public String getClazz() {
        return clazz;
    }
}

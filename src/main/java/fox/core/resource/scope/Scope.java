package fox.core.resource.scope;

/**
 * The storage roots a path can name by its protocol.
 */
public enum Scope {
    LocalScope("local://"),
    LocalCacheScope("localCache://"),
    LocalExtScope("localExt://"),
    LocalExtCacheScope("localExtCache://");

    private final String protocol;

    Scope(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean match(String origin) {
        return origin != null && origin.startsWith(protocol);
    }
}

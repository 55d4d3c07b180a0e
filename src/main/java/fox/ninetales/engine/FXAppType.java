package fox.ninetales.engine;

/**
 * The kind of page a bridge serves; plugins name the kinds that may call them.
 */
public enum FXAppType {
    H5_APP,
    WEB_APP,
    PAGE,
    OTHER;

    /**
     * Matches the name ignoring case; an unknown name is OTHER.
     */
    public static FXAppType parse(String name) {
        for (FXAppType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return OTHER;
    }
}

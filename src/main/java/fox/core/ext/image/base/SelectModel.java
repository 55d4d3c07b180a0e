package fox.core.ext.image.base;

/**
 * How many images the picker lets the person choose; the string form is the number the picker's
 * select_count_mode extra carries.
 */
public enum SelectModel {

    SINGLE(0), MULTI(1);

    private final int value;

    SelectModel(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

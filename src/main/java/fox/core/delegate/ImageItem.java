package fox.core.delegate;

/**
 * An image the viewer shows: its path, its text and its time.
 */
public class ImageItem {

    public String path;

    public String name;

    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}

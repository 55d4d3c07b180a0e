package fox.core.ext.image.base;

import fox.core.delegate.ImageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image of the picker and the viewer; travels to and from the viewer as its JSON text.
 */
public class Image extends ImageItem {

    public Image(String path, String name, long time) {
        super(path, name, time);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("name", name);
        json.put("time", time);
        return json;
    }
}

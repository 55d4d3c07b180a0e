package fox.core.delegate;

import fox.core.ICallback;

import java.util.ArrayList;

/**
 * The image picker screen: answers the chosen images' paths, or a cancel.
 */
public interface ImagePicker {

    void open(boolean showCamera, int maxNum, boolean multiSelect, ArrayList<String> selectPaths, ICallback callbackContext);
}

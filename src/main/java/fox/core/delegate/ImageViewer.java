package fox.core.delegate;

import fox.core.ICallback;

import java.util.List;

/**
 * The image viewer screen: shows the images from currentIndex and answers the items left (a
 * List of ImageItem), or a cancel.
 */
public interface ImageViewer {

    void open(List<ImageItem> source, int currentIndex, boolean canDelete, ICallback callbackContext);
}

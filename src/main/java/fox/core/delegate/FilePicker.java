package fox.core.delegate;

import fox.core.ICallback;
import fox.ninetales.FXInterface;

/**
 * The file picker screen: each with* method sets one option; start opens the screen and answers
 * the picked paths (a list) or folder (a string), or a cancel.
 */
public interface FilePicker {

    FilePicker withTitle(String title);

    FilePicker withTheme(int theme);

    FilePicker withTitleStyle(int titleStyle);

    FilePicker withBackgroundColor(String bgColor);

    FilePicker withBackIcon(int backIcon);

    FilePicker withMutilyMode(boolean isMutily);

    FilePicker withAddText(String addText);

    FilePicker withIconStyle(int iconStyle);

    FilePicker withFileFilter(String[] fileTypes);

    FilePicker withNotFoundBooks(String notFoundFiles);

    FilePicker withMaxNum(int num);

    FilePicker withStartPath(String path);

    FilePicker withChooseMode(boolean chooseMode);

    FilePicker withIsGreater(boolean isGreater);

    FilePicker withFileSize(long fileSize);

    void start(FXInterface fxi, ICallback callbackContext);
}

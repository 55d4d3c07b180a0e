/*
 * Collects file picker options through chained setters that each store one value and return the
 * same instance. start() then copies them all into a ParamEntity, launches LFilePickerActivity
 * with it, and maps the activity result onto the callback. Options set after start() do not affect
 * a launch already sent, because getBundle reads the fields at the moment of the call. The
 * choose-mode flag is read again when the result arrives, to decide whether a list of paths or a
 * single path is returned, so changing it in between switches which extra is read.
 */
package fox.core.ext.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.leon.lfilepickerlibrary.model.ParamEntity;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import fox.core.ICallback;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;

import java.util.ArrayList;

public class FilePicker implements fox.core.delegate.FilePicker {
    private String mTitle;
    private String mBackgroundColor;
    private int mBackStyle;
    private String mAddText;
    private int mIconStyle;
    private String[] mFileTypes;
    /**
     * Stays 0 unless withFileSize is called; it is sent to the picker together with mIsGreater,
     * which defaults to true.
     */
    private long mFileSize;
    private boolean mIsGreater = true;
    private String mNotFoundFiles;
    /**
     * Stays 0 unless withMaxNum is called, and is passed to the picker unchanged.
     */
    private int mMaxNum;
    private String mStartPath;
    /**
     * Theme and title style default to the picker library's own styles, so a picker that was never
     * configured gets those styles.
     */
    private int theme = com.leon.lfilepickerlibrary.R.style.LFileTheme;
    private int mTitleStyle = com.leon.lfilepickerlibrary.R.style.LFileToolbarTextStyle;
    private boolean mMutilyMode = true;
    /**
     * true makes start() return the "paths" list; false makes it return the single "path" string.
     */
    private boolean mChooseMode = true;

    /**
     * set toolbar title
     *
     * @param title
     */
    @Override
    public FilePicker withTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * set toolbar theme
     *
     * @param theme
     */
    @Override
    public FilePicker withTheme(@StyleRes int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * set toolbar title style
     *
     * @param titleStyle
     */
    @Override
    public FilePicker withTitleStyle(@StyleRes int titleStyle) {
        mTitleStyle = titleStyle;
        return this;
    }

    /**
     * set toolbar color
     *
     * @param bgColor
     */
    @Override
    public FilePicker withBackgroundColor(String bgColor) {
        mBackgroundColor = bgColor;
        return this;
    }

    /**
     * set toolbar back icon
     *
     * @param backIcon
     */
    @Override
    public FilePicker withBackIcon(int backIcon) {
        mBackStyle = 0;
        mBackStyle = backIcon;
        return this;
    }

    @Override
    public FilePicker withMutilyMode(boolean isMutily) {
        mMutilyMode = isMutily;
        return this;
    }

    /**
     * set add text
     *
     * @param addText
     */
    @Override
    public FilePicker withAddText(String addText) {
        mAddText = addText;
        return this;
    }

    /**
     * set icon style
     *
     * @param iconStyle
     */
    @Override
    public FilePicker withIconStyle(int iconStyle) {
        mIconStyle = iconStyle;
        return this;
    }

    /**
     * set file filter
     *
     * @param fileTypes
     */
    @Override
    public FilePicker withFileFilter(String[] fileTypes) {
        mFileTypes = fileTypes;
        return this;
    }

    /**
     * set not found file string
     *
     * @param notFoundFiles
     */
    @Override
    public FilePicker withNotFoundBooks(String notFoundFiles) {
        mNotFoundFiles = notFoundFiles;
        return this;
    }

    /**
     * set max number
     *
     * @param num
     */
    @Override
    public FilePicker withMaxNum(int num) {
        mMaxNum = num;
        return this;
    }

    /**
     * The start path defaults to null and is handed to the picker as is.
     */
    @Override
    public FilePicker withStartPath(String path) {
        mStartPath = path;
        return this;
    }

    @Override
    public FilePicker withChooseMode(boolean chooseMode) {
        mChooseMode = chooseMode;
        return this;
    }

    @Override
    public FilePicker withIsGreater(boolean isGreater) {
        mIsGreater = isGreater;
        return this;
    }

    @Override
    public FilePicker withFileSize(long fileSize) {
        mFileSize = fileSize;
        return this;
    }

    @Override
    public void start(FXInterface fxi, final ICallback callbackContext) {
        // A fresh request code from the host interface ties this launch to the listener registered
        // below.
        final int requestCode = fxi.getRequestCode();

        Intent intent = new Intent(fxi.getActivity(), LFilePickerActivity.class);
        // The whole configuration travels as one serialized ParamEntity stored under the "param"
        // key.
        intent.putExtras(getBundle());

        fxi.invoke(requestCode, intent, new FXIntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // mChooseMode is read here, when the result arrives, and not at launch time.
                    if (mChooseMode) {
                        // If the extra is absent, getStringArrayListExtra yields null, and that
                        // null is forwarded as the success payload.
                        ArrayList<String> list = data.getStringArrayListExtra("paths");
                        callbackContext.callback(ICallback.SUCCESS, list);
                    } else {
                        String path = data.getStringExtra("path");
                        callbackContext.callback(ICallback.SUCCESS, path);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancellation reports an empty string under CANCEL, so callers can tell
                    // backing out apart from failure.
                    callbackContext.callback(ICallback.CANCEL, "");
                } else {
                    // Any other result code becomes ERROR with an empty payload.
                    callbackContext.callback(ICallback.ERROR, "");
                }
            }
        });
    }

    @NonNull
    private Bundle getBundle() {
        // Every field is copied, including options never set, so the picker receives nulls and
        // zeros for those.
        ParamEntity entity = new ParamEntity();
        entity.setTitle(mTitle);
        entity.setTheme(theme);
        entity.setTitleStyle(mTitleStyle);
        entity.setBackgroundColor(mBackgroundColor);
        entity.setBackIcon(mBackStyle);
        entity.setMutilyMode(mMutilyMode);
        entity.setAddText(mAddText);
        entity.setIconStyle(mIconStyle);
        entity.setFileTypes(mFileTypes);
        entity.setNotFoundFiles(mNotFoundFiles);
        entity.setMaxNum(mMaxNum);
        entity.setChooseMode(mChooseMode);
        entity.setPath(mStartPath);
        entity.setFileSize(mFileSize);
        entity.setGreater(mIsGreater);

        Bundle bundle = new Bundle();
        bundle.putSerializable("param", entity);
        return bundle;
    }
}

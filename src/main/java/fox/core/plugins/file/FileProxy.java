/*
 * Exposes file access, file and folder picking, image picking and image viewing to JavaScript
 * through methods marked @JavascriptInterface on an FXProxy subclass. Most file methods follow one
 * shape. They ask the singleton FileAccessor whether a path needs external storage permission. If
 * it does, the work runs inside the callback of applyExtStoragePermission; if not, it runs at
 * once. Either way the outcome goes back as a JsonResult envelope of code, message and data,
 * through success, error or callback. Methods that take two paths run directly only when neither
 * path needs permission; otherwise a single permission request covers both. The image viewer
 * registers an observer on the shared notification subject while it is open and forwards each
 * message to a JavaScript event, and reloadImageViewer posts update notifications on that same
 * subject.
 */
package fox.core.plugins.file;

import android.Manifest;
import android.os.Environment;

import fox.core.ICallback;
import fox.core.delegate.FilePicker;
import fox.core.delegate.ImageItem;
import fox.core.delegate.ImagePicker;
import fox.core.delegate.ImageViewer;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.StringUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.delegate.DelegateManager;
import fox.ninetales.engine.JavascriptInterface;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.ISubject;
import fox.ninetales.notification.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件访问
 */
public class FileProxy extends FXProxy {
    /**
     * Shared by every method and every anonymous callback below. Each caught exception is logged
     * here before its message is sent back in the error envelope.
     */
    private static Logger logger = LoggerFactory.getLogger(FileProxy.class);

    @JavascriptInterface
    public void openFile(final String path) {
        // isAsync() is called before any work here and in getAbsolutePath; the other methods do
        // not call it.
        isAsync();
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // When permission is needed, the file is opened only after the asynchronous grant arrives.
        // Nothing is reported until that callback runs.
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        // No value from fileAccessor.openFile is read, so success is reported as
                        // soon as the call returns without throwing.
                        fileAccessor.openFile(path);
                        JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", "");
                        success(result);
                    } else {
                        // A refused permission gives a generic ERROR with an empty message. Unlike
                        // the other methods, it does not pass on the code and text from the
                        // permission callback.
                        JSONObject result = JsonResult.wrap(ICallback.ERROR, "", "");
                        error(result);
                    }
                }
            });
        } else {
            fileAccessor.openFile(path);
            JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", "");
            // The direct path reports through callback(Status.SUCCESS, ...) while the granted path
            // uses success(...). Both carry the same SUCCESS envelope with empty message and data.
            callback(FXPluginResult.Status.SUCCESS, result);
        }
    }

    @JavascriptInterface
    public String getAbsolutePath(final String path) {
        isAsync();
        // Returns the constructed path straight to JavaScript. There is no permission check and no
        // result envelope.
        return FileAccessor.getInstance().constructAbsolutePath(path);
    }

    @JavascriptInterface
    public void getContentAsString(final String path, final String encoding) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // The file is decoded with the caller's encoding, and the decoded text becomes the data
        // field of the SUCCESS envelope.
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            String result = fileAccessor.getContentAsString(path, encoding);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", result);
                            success(obj);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        // On refusal, the permission callback's own code is kept and its retValue
                        // text, or "" when null, becomes the message.
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        // The outer instance must be named here. Inside the anonymous ICallback,
                        // an unqualified callback resolves only to ICallback's callback(int,
                        // Object), and the (Status, JSONObject) call would not compile.
                        FileProxy.this.callback(FXPluginResult.Status.ERROR, obj);
                    }
                }
            });
        } else {
            try {
                String result = fileAccessor.getContentAsString(path, encoding);
                success(JsonResult.wrap(ICallback.SUCCESS, "", result));
            } catch (IOException e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                // The IOException message becomes the envelope message and the data is empty. The
                // same failure handling runs in the granted branch above.
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        }

    }

    @JavascriptInterface
    public void getContentAsBase64(final String path) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            // The data field is the Base64 text produced by FileAccessor for the
                            // whole file.
                            String result = fileAccessor.getContentAsBase64(path);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", result);
                            success(obj);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        } else {
            try {
                String result = fileAccessor.getContentAsBase64(path);
                success(JsonResult.wrap(ICallback.SUCCESS, "", result));
            } catch (IOException e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        }
    }

    @JavascriptInterface
    public void setContentAsString(final String path, final String content, final String encoding) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            // The path is first resolved to a File through FileAccessor.getFile,
                            // and the content is then written with the requested encoding. A
                            // successful write reports empty data.
                            File file = fileAccessor.getFile(path);
                            fileAccessor.setContentAsString(file, content, encoding);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", "");
                            success(obj);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        } else {
            try {
                File file = fileAccessor.getFile(path);
                fileAccessor.setContentAsString(file, content, encoding);
                success(JsonResult.wrap(ICallback.SUCCESS, "", ""));
            } catch (IOException e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        }
    }

    @JavascriptInterface
    public void setContentAsBase64(final String path, final String content) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            File file = fileAccessor.getFile(path);
                            // The absolute path is computed once and used both as the write target
                            // and as the success data, so the caller learns where the bytes
                            // landed. This method hands FileAccessor a string path, while
                            // setContentAsString hands it a File.
                            String absPath = file.getAbsolutePath();
                            fileAccessor.setContentAsBase64(absPath, content);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", absPath);
                            success(obj);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        } else {
            try {
                File file = fileAccessor.getFile(path);
                String absPath = file.getAbsolutePath();
                fileAccessor.setContentAsBase64(absPath, content);
                success(JsonResult.wrap(ICallback.SUCCESS, "", absPath));
            } catch (IOException e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        }
    }

    @JavascriptInterface
    public boolean exists(final String path) {
        // This and the three queries below answer synchronously with a plain value. They do no
        // permission check and send no envelope.
        return FileAccessor.getInstance().exists(path);
    }

    @JavascriptInterface
    public boolean isDirectory(final String path) {
        return FileAccessor.getInstance().isDirectory(path);
    }

    @JavascriptInterface
    public boolean isFile(final String path) {
        return FileAccessor.getInstance().isFile(path);
    }

    @JavascriptInterface
    public long length(final String path) {
        // Returns the long that FileAccessor.length gives for the path.
        return FileAccessor.getInstance().length(path);
    }

    @JavascriptInterface
    public void delete(final String path) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        // The code is SUCCESS even when isDeleted is false, so callers must read
                        // the boolean in data to know whether anything was removed.
                        boolean isDeleted = fileAccessor.delete(path);
                        JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", isDeleted);
                        success(obj);
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        } else {
            boolean isDeleted = fileAccessor.delete(path);
            success(JsonResult.wrap(ICallback.SUCCESS, "", isDeleted));
        }
    }

    @JavascriptInterface
    public void list(final String path) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        JSONArray array = new JSONArray();
                        // listFiles can return null, and the null check turns that into an empty
                        // array. Otherwise each entry is added as an absolute path in the order
                        // returned; three entries give a three-string array.
                        File[] files = fileAccessor.listFiles(path);
                        if (files != null) {
                            for (int idx = 0; idx < files.length; idx++) {
                                array.put(files[idx].getAbsolutePath());
                            }
                        }
                        JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", array);
                        success(obj);
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        } else {
            JSONArray array = new JSONArray();
            File[] files = fileAccessor.listFiles(path);
            if (files != null) {
                for (int idx = 0; idx < files.length; idx++) {
                    array.put(files[idx].getAbsolutePath());
                }
            }
            success(JsonResult.wrap(ICallback.SUCCESS, "", array));
        }
    }

    @JavascriptInterface
    public void copy(final String srcPath, final String targetPath) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // The direct branch runs only when neither path needs permission. If either one does, the
        // single request below covers both before anything is touched.
        if (!fileAccessor.needApplyExtStoragePermission(srcPath)
                && !fileAccessor.needApplyExtStoragePermission(targetPath)) {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.copy(srcFile, targetFile);
                success(JsonResult.wrap(ICallback.SUCCESS, "", ""));
            } catch (Exception e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        } else {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.copy(srcFile, targetFile);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", "");
                            success(obj);
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void move(final String srcPath, final String targetPath) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (!fileAccessor.needApplyExtStoragePermission(srcPath)
                && !fileAccessor.needApplyExtStoragePermission(targetPath)) {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                // A move is a copy followed by deleting the source path. If copy throws, delete is
                // never reached and the source stays. The boolean from delete is not read, so the
                // result depends only on the copy finishing without an exception.
                fileAccessor.copy(srcFile, targetFile);
                fileAccessor.delete(srcPath);
                success(JsonResult.wrap(ICallback.SUCCESS, "", ""));
            } catch (Exception e) {
                String msg = e.getMessage();
                logger.error(msg, e);
                error(JsonResult.wrap(ICallback.ERROR, msg, ""));
            }
        } else {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.copy(srcFile, targetFile);
                            fileAccessor.delete(srcPath);
                            JSONObject obj = JsonResult.wrap(ICallback.SUCCESS, "", "");
                            success(obj);
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            JSONObject obj = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(obj);
                        }
                    } else {
                        JSONObject obj = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(obj);
                    }
                }
            });

        }
    }

    /**
     * 路径选择器
     *
     * @param path 默认路径
     */
    @JavascriptInterface
    public void choose(final String path, final String opts) {
        // Unlike the file methods, this asks PermissionHelper directly for both storage
        // permissions. All picker setup happens only after they are granted.
        final PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                try {
                    // The picker delegate comes from DelegateManager. A null path makes
                    // path.length() throw, and the catch below turns that into an ERROR envelope.
                    // An empty path leaves the picker's start location unchanged.
                    final FilePicker picker = DelegateManager.getInstance().getDelegate(FilePicker.class);
                    if (path.length() > 0) {
                        picker.withStartPath(path);
                    }

                    /* 设置配置参数 */
                    JSONObject option = JsonHelper.parser(opts);
                    /* 设置文件过滤 */
                    String[] filter = JsonHelper.getValueAsStringArray(option, "filter", new String[0]);
                    // An absent or empty "filter" array leaves the picker without a file filter.
                    if (filter.length > 0) {
                        picker.withFileFilter(filter);
                    }
                    /* 设置标题 默认为"文件选择" */
                    String title = JsonHelper.getValue(option, "title", "文件选择");
                    // Because the title has a non-null default, it is set on the picker in every
                    // case.
                    if (title != null) {
                        picker.withTitle(title);
                    }
                    /* 选择模式 默认为文件模式file，否则需要为文件夹folder */
                    final String selectMode = JsonHelper.getValue(option, "selectMode", "file");
                    // Only the exact value "file" selects file mode. Any other value, such as
                    // "folder" or a typo, selects folder mode.
                    if ("file".equals(selectMode)) {
                        picker.withChooseMode(true);
                    } else {
                        picker.withChooseMode(false);
                    }
                    /* 文件大小 */
                    long fileSize = JsonHelper.getValueAsLong(option, "fileSize", -1L);
                    // -1 is the sentinel for "no size limit". Any other value is applied, and
                    // "greater" below decides whether files above or below that size pass.
                    if (fileSize != -1L) {
                        picker.withFileSize(fileSize);
                    }
                    /* 文件过滤模式大于还是小于 */
                    boolean greater = JsonHelper.getValueAsBoolean(option, "greater", true);
                    // The "greater" flag defaults to true and is set even when no fileSize was
                    // given.
                    picker.withIsGreater(greater);

                    /* 多选模式 默认为多选 */
                    boolean multiMode = JsonHelper.getValueAsBoolean(option, "multiMode", true);
                    // Multi-select defaults to true. For example, opts
                    // {"selectMode":"folder","maxNum":3} give folder mode, multi-select on, no
                    // size limit and a maximum of 3.
                    picker.withMutilyMode(multiMode);

                    /* 文件数量 */
                    int limit = JsonHelper.getValueAsInt(option, "maxNum", -1);
                    // -1 marks "no count limit", so maxNum is applied only when the caller
                    // supplied some other value.
                    if (limit != -1) {
                        picker.withMaxNum(limit);
                    }

                    picker.start(getFxInterface(), new ICallback() {
                        @Override
                        public void callback(int errCode, Object retValue) {
                            if (errCode == ICallback.SUCCESS) {
                                // selectMode decides how retValue is read. In file mode it is a
                                // List<String>, copied in order into a JSONArray; in folder mode
                                // it is a single String path passed through as data.
                                if ("file".equals(selectMode)) {
                                    List<String> files = (List<String>) retValue;
                                    JSONArray array = new JSONArray();
                                    int len = files.size();
                                    for (int idx = 0; idx < len; idx++) {
                                        array.put(files.get(idx));
                                    }
                                    JSONObject res = JsonResult.wrap(errCode, "", array);
                                    success(res);
                                } else {
                                    JSONObject res = JsonResult.wrap(errCode, "", (String) retValue);
                                    success(res);
                                }

                            } else {
                                // On failure, retValue goes into the data field unchanged and the
                                // message is empty, so any detail lies in data rather than in the
                                // message.
                                JSONObject res = JsonResult.wrap(errCode, "", retValue);
                                error(res);
                            }
                        }
                    });
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    logger.error(errMsg, e);
                    JSONObject err = JsonResult.wrap(ICallback.ERROR, errMsg, "");
                    error(err);
                }
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                // A declined permission gets a fixed message and ERROR code, and the picker is
                // never created.
                JSONObject err = JsonResult.wrap(ICallback.ERROR, "无权限访问存储", "");
                error(err);
            }
        };
        // Write and read storage are requested together, and one callback receives the combined
        // grant or decline.
        String permissions[] = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        String rationaleMsg = "APP需要赋予访问存储的权限，不开启将无法正常工作！";
        // The rationale text is handed to PermissionHelper along with the permissions and the
        // callback.
        PermissionHelper.requestPermissions(permissions, rationaleMsg, permissionCallback);

    }

    /**
     * 显式提请扩展存储权限请求
     */
    @JavascriptInterface
    public void applyExtStoragePermission() {
        // Lets JavaScript ask for storage permission ahead of time. A grant reports empty data; a
        // refusal passes on the permission callback's code and text.
        ICallback callback = new ICallback() {
            @Override
            public void callback(int errCode, Object retValue) {
                if (errCode == ICallback.SUCCESS) {
                    JSONObject obj = JsonResult.wrap(errCode, "", "");
                    success(obj);
                } else {
                    JSONObject obj = JsonResult.wrap(
                            errCode,
                            retValue == null ? "" : retValue.toString(),
                            "");
                    error(obj);
                }
            }
        };
        FileAccessor fileAccessor = FileAccessor.getInstance();
        fileAccessor.applyExtStoragePermission(callback);
    }

    /**
     * 进行文件加密
     *
     * @param srcPath    需要加密的文件路径
     * @param targetPath 加密结果写入路径
     */
    @JavascriptInterface
    public void encryptFile(final String srcPath, final String targetPath) {
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        // Same gating as copy: direct work only when neither path needs permission, otherwise one
        // request for both.
        if (!fileAccessor.needApplyExtStoragePermission(srcPath)
                && !fileAccessor.needApplyExtStoragePermission(targetPath)) {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.encryptFile(srcFile, targetFile);
                // The data is the absolute path of the encrypted output, so JavaScript can find
                // the result even when it passed a relative path.
                JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                success(res);
            } catch (Exception e) {
                String msg = e.getMessage();
                logger.error(e.getMessage(), e);
                JSONObject res = JsonResult.wrap(ICallback.ERROR, msg, "");
                error(res);
            }
        } else {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.encryptFile(srcFile, targetFile);
                            JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                            success(res);
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(e.getMessage(), e);
                            JSONObject res = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(res);
                        }
                    } else {
                        JSONObject res = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(res);
                    }
                }
            });
        }
    }

    /**
     * 进行文件解密
     *
     * @param srcPath    解密文件的文件路径
     * @param targetPath 解密明文写入路径
     */
    @JavascriptInterface
    public void decryptFile(final String srcPath, final String targetPath) {
        // Mirrors encryptFile. The plaintext target's absolute path is returned on success, and
        // any exception becomes an ERROR envelope.
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (!fileAccessor.needApplyExtStoragePermission(srcPath)
                && !fileAccessor.needApplyExtStoragePermission(targetPath)) {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.decryptFile(srcFile, targetFile);
                JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                success(res);
            } catch (Exception e) {
                String msg = e.getMessage();
                logger.error(e.getMessage(), e);
                JSONObject res = JsonResult.wrap(ICallback.ERROR, msg, "");
                error(res);
            }
        } else {
            fileAccessor.applyExtStoragePermission(new ICallback() {
                @Override
                public void callback(int errCode, Object retValue) {
                    if (errCode == ICallback.SUCCESS) {
                        try {
                            File srcFile = fileAccessor.getFile(srcPath);
                            File targetFile = fileAccessor.getFile(targetPath);
                            fileAccessor.decryptFile(srcFile, targetFile);
                            JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                            success(res);
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(e.getMessage(), e);
                            JSONObject res = JsonResult.wrap(ICallback.ERROR, msg, "");
                            error(res);
                        }
                    } else {
                        JSONObject res = JsonResult.wrap(
                                errCode,
                                retValue == null ? "" : retValue.toString(),
                                "");
                        error(res);
                    }
                }
            });
        }
    }

    /**
     * 获取扩展根目录，先申请扩展存储权限
     */
    @JavascriptInterface
    public void getExtStorageDirectory() {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        // There is no needApplyExtStoragePermission check here, so a permission request is always
        // made before the root is read.
        fileAccessor.applyExtStoragePermission(new ICallback() {
            @Override
            public void callback(int errCode, Object retValue) {
                if (errCode == ICallback.SUCCESS) {
                    // The reported value is Environment.getExternalStorageDirectory().getPath(),
                    // taken only after the grant arrives.
                    File file = Environment.getExternalStorageDirectory();
                    String rootPath = file.getPath();
                    JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", rootPath);
                    success(res);
                } else {
                    String msg = retValue == null ? "" : retValue.toString();
                    // On refusal the code is always ICallback.ERROR, not the permission callback's
                    // code; only its text is kept as the message.
                    JSONObject res = JsonResult.wrap(ICallback.ERROR, msg, "");
                    error(res);
                }
            }
        });
    }

    /**
     * 图片选择
     *
     * @param options JSON字符串
     */
    @JavascriptInterface
    public void openImagePicker(String options) {

        // Whatever the picker returns on success goes into data unchanged. The exception path at
        // the end reuses this same callback to report errors.
        ICallback callback = new ICallback() {
            @Override
            public void callback(int errCode, Object retValue) {
                if (errCode == ICallback.SUCCESS) {
                    JSONObject res = JsonResult.wrap(errCode, "", retValue);
                    success(res);
                } else {
                    JSONObject res = JsonResult.wrap(
                            errCode,
                            retValue == null ? "" : retValue.toString(),
                            "");
                    error(res);
                }
            }
        };
        try {
            JSONObject opts;
            // Options that JsonHelper.isNullObject treats as null become an empty object, so every
            // default below applies.
            if (!JsonHelper.isNullObject(options)) {
                opts = JsonHelper.parser(options);
            } else {
                opts = new JSONObject();
            }

            // The defaults are camera hidden, up to 100 images and multi-select on.
            final boolean showCamera = JsonHelper.getValueAsBoolean(opts, "showCamera", false);
            final int maxNum = JsonHelper.getValueAsInt(opts, "maxNum", 100);
            final boolean multiSelect = JsonHelper.getValueAsBoolean(opts, "multiSelect", true);
            final ArrayList<String> paths = new ArrayList<String>();

            final String selectPaths = JsonHelper.getValue(opts, "selectPaths", "");
            // A comma-separated list of preselected images. For example, "a.jpg,b.jpg" is split by
            // StringUtil.split into two entries that are passed to the picker; an empty string
            // passes an empty list.
            if (selectPaths.length() > 0) {
                String[] arr = StringUtil.split(selectPaths, ",");
                for (int i = 0; i < arr.length; i++) {
                    paths.add(arr[i]);
                }
            }

            ImagePicker picker = DelegateManager
                    .getInstance()
                    .getDelegate(ImagePicker.class);
            picker.open(showCamera, maxNum, multiSelect, paths, callback);
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            // A parse or delegate failure goes through the same callback, giving an ERROR envelope
            // with the exception text as message.
            callback.callback(ICallback.ERROR, msg);
        }

    }

    /**
     * 打开图片预览
     *
     * @param viewer          JSON字符串
     * @param updateEventName 图片更新时触发的事件名
     */
    @JavascriptInterface
    public void openImageViewer(final String viewer, final String updateEventName) {

        // A one-element array is used so the callback below, which can only capture effectively
        // final locals, still sees the value set later. It starts as "text" and becomes "json"
        // when the first item is a JSONObject.
        final String[] itemType = new String[]{"text"};
        // Updates are forwarded only when an event name is given. Both an empty string and
        // "undefined" count as no name, according to isNull.
        final boolean needUpdateImage = !isNull(updateEventName);
        if (needUpdateImage) {
            // The observer is keyed by name on the shared subject. Each message is expected to be
            // a Map holding an Integer "index" and a String "path", which is re-sent to JavaScript
            // as {"index":...,"path":...} under updateEventName.
            NotificationManager.getSubject().addObserver(
                    "notification_image_instantiate",
                    new IObserver() {

                        @Override
                        public void onMessage(String name, Object content) {
                            try {
                                Map<String, Object> data = (Map<String, Object>) content;
                                int index = (Integer) data.get("index");
                                String path = (String) data.get("path");
                                JSONObject json = new JSONObject();
                                json.put("index", index);
                                json.put("path", path);
                                fireEvent(updateEventName, json.toString());
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }


                        }

                    }
            );
        }

        ICallback callback = new ICallback() {
            @Override
            public void callback(int errCode, Object retValue) {
                // The observer is removed on every outcome before the result is built. This
                // includes the early "[]" return and the exception path, both of which call this
                // same callback.
                if (needUpdateImage) {
                    NotificationManager.getSubject().removeObserver("notification_image_instantiate");
                }
                String errMsg = "";
                // Only List results are reshaped. A plain string, such as the "[]" from the
                // empty-items case or an exception message, is passed through as it came.
                if (retValue instanceof List) {
                    JSONArray arr = new JSONArray();
                    List<ImageItem> list = (List<ImageItem>) retValue;
                    // In json mode each ImageItem becomes {"text","image","time"}, mirroring the
                    // keys read from the input. retValue is then the serialized array string, not
                    // a JSONArray.
                    if ("json".equals(itemType[0])) {
                        try {
                            /* 构造JSON结构 */
                            int size = list.size();
                            JSONObject json;
                            ImageItem item;
                            for (int i = 0; i < size; i++) {
                                item = list.get(i);
                                json = new JSONObject();
                                json.put("text", item.name);
                                json.put("image", item.path);
                                json.put("time", item.time);
                                arr.put(json);
                            }
                            retValue = arr.toString();
                        } catch (Exception e) {
                            // A failure while building the JSON turns the whole result into an
                            // ERROR carrying the exception message.
                            errCode = ICallback.ERROR;
                            errMsg = e.getMessage();
                            logger.error(errMsg, e);
                        }

                    } else {
                        /* 只返回路径结构 */
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            // Text mode returns only the paths. Two string items give a string
                            // like ["/abs/a.png","/abs/b.png"], with paths already made absolute
                            // before opening.
                            arr.put(list.get(i).path);
                        }
                        retValue = arr.toString();
                    }
                }

                // errMsg stays empty unless the JSON build failed, so the message is blank for
                // normal success and for errors from the viewer itself.
                JSONObject res = JsonResult.wrap(errCode, errMsg, retValue);
                if (errCode == ICallback.SUCCESS) {
                    success(res);
                } else {
                    error(res);
                }
            }

        };

        try {
            // "items" is required: getJSONArray throws when it is missing, and the catch reports
            // that as an error. The defaults are an index of 0 and deletion off.
            JSONObject opts = JsonHelper.parser(viewer);
            final int index = JsonHelper.getValueAsInt(opts, "index", 0);
            final boolean canDelete = JsonHelper.getValueAsBoolean(opts, "canDelete", false);
            JSONArray data = opts.getJSONArray("items");
            // With no items the viewer is not opened, and the caller gets SUCCESS with the string
            // "[]" right away.
            if (data.length() == 0) {
                callback.callback(ICallback.SUCCESS, "[]");
                return;
            }
            final Object first = data.get(0);
            // The item type is decided from the first entry only. A later entry of the other kind
            // fails its cast inside the loop and is reported through the catch as an error.
            if (first instanceof JSONObject) {
                itemType[0] = "json";
            }

            /* 构造打开图片数据 */
            List<ImageItem> list = new ArrayList<ImageItem>();
            if ("json".equals(itemType[0])) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = (JSONObject) data.get(i);
                    final String imagePath = JsonHelper.getValue(item, "image", "");
                    final String text = JsonHelper.getValue(item, "text", "");
                    final long time = JsonHelper.getValueAsLong(item, "time", 0L);
                    // Every image path is resolved through FileAccessor.getFile to an absolute
                    // path before being handed to the viewer. A missing "image" key resolves the
                    // empty string.
                    final File file = FileAccessor.getInstance().getFile(imagePath);
                    final String path = file.getAbsolutePath();
                    list.add(new ImageItem(path,
                            text,
                            time));
                }
            } else {
                for (int i = 0; i < data.length(); i++) {
                    String item = (String) data.get(i);
                    final File file = FileAccessor.getInstance().getFile(item);
                    final String path = file.getAbsolutePath();
                    list.add(new ImageItem(path,
                            "",
                            0L));
                }
            }
            ImageViewer imageViewer = DelegateManager
                    .getInstance()
                    .getDelegate(ImageViewer.class);
            imageViewer.open(list, index, canDelete, callback);
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            callback.callback(ICallback.ERROR, msg);
        }

    }

    /**
     * 图片需要更新
     */
    @JavascriptInterface
    public void reloadImageViewer(final String data) {
        try {
            // Sends no success or error back to JavaScript. Each path is posted to
            // "notification_image_update" as an asynchronous notification, and failures are only
            // logged.
            ISubject subject = NotificationManager.getSubject();
            JSONObject opts = JsonHelper.parser(data);
            String paths = JsonHelper.getValue(opts, "paths", "");
            // "paths" holds a JSON array as a string. For example, "[\"a\",\"b\"]" gives two
            // separate notifications, one per element, in order.
            if (paths.length() > 0) {
                JSONArray arr = JsonHelper.parserArray(paths);
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    final String path = arr.optString(i);
                    subject.asyncNotifyObserver("notification_image_update", path);
                }
            } else {
                // Without "paths", a single "path" is sent, and it can be an empty string when
                // that key is also absent.
                String path = JsonHelper.getValue(opts, "path", "");
                subject.asyncNotifyObserver("notification_image_update", path);
            }
        } catch (Exception e) {
            final String errMsg = e.getMessage();
            logger.error(errMsg, e);
        }
    }

    /**
     * Returns true for an empty string or for "undefined" in any letter case. For example,
     * "Undefined" gives true and "imgChanged" gives false.
     */
    private boolean isNull(String name) {
        return !(name.length() > 0) || "undefined".equalsIgnoreCase(name);
    }

}

package fox.core.resource;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.R;
import fox.core.resource.scope.Scope;
import fox.core.security.SecurityManager;
import fox.core.security.io.SecurityInputStream;
import fox.core.security.io.SecurityOutputStream;
import fox.core.util.PropertiesUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件存取类
 */
public class FileAccessor {

    private static Logger logger = LoggerFactory.getLogger(FileAccessor.class);

    /**
     * Eagerly created singleton; with the private constructor, getInstance always returns this one
     * shared object, so mimeTypeMap is shared by every caller.
     */
    private static FileAccessor instance = new FileAccessor();

    /**
     * Charset name used only when parsing the MIME-type properties, from either the custom file or
     * the bundled raw resource.
     */
    private String encoding = "UTF-8";
    // 保存mimeType映射信息，key是file扩展名，value是mine 类型
    private Map<String, String> mimeTypeMap;

    private FileAccessor() {
    }

    public static FileAccessor getInstance() {
        return instance;
    }

    /**
     * Looked up again on every call rather than cached, so path methods use whatever main activity
     * the platform holds at that moment.
     */
    private Context getContext() {
        return FXPlatform.getInstance().getMainActivity();
    }

    /**
     * 获取本地根目录，没有斜杠，如：/data/user/0/com.package/files
     * @return 本地根目录
     */
    public String getLocalRoot() {
        return getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * 获取本地缓存根目录，没有斜杠，如：/data/user/0/com.package/cache
     * @return 本地缓存根目录
     */
    public String getLocalCacheRoot() {
        return getContext().getCacheDir().getAbsolutePath();
    }

    /**
     * 获取本地扩展存储目录，没有斜杠，如：/storage/emulated/0/Android/data/com.package/files
     * @return 本地扩展存储目录
     */
    public String getLocalExtRoot() {
        return getContext().getExternalFilesDir("").getAbsolutePath();
    }

    /**
     * 获取本地扩展存储缓存路径，没有斜杠，如：/storage/emulated/0/Android/data/com.package/cache
     * @return 本地扩展存储缓存路径
     */
    public String getLocalExtCacheRoot() {
        return getContext().getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 获取默认根目录（根据默认存储配置），没有斜杠
     * @return 默认根目录
     */
    public String getDefaultRoot() {
        // The default root comes from the fox_core_default_origin string resource, matched against
        // the four scopes; a value that matches none falls back to the internal files directory.
        Context context = getContext();
        String origin = context.getResources().getString(R.string.fox_core_default_origin);

        if (Scope.LocalScope.match(origin)) {
            return context.getFilesDir().getAbsolutePath();
        } else if (Scope.LocalCacheScope.match(origin)) {
            return context.getCacheDir().getAbsolutePath();
        } else if (Scope.LocalExtScope.match(origin)) {
            return context.getExternalFilesDir("").getAbsolutePath();
        } else if (Scope.LocalExtCacheScope.match(origin)) {
            return context.getExternalCacheDir().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 格式化路径
     * 将路径中的"\"替换为"/"，去除首尾的"/"
     * @param path 文件路径
     * @return 格式化后的路径
     */
    public String formatPath(String path) {
        // Backslashes become slashes first, then every leading and trailing slash is stripped; for
        // example "\a\b\" becomes "/a/b/" and then "a/b". Inner doubled slashes are kept, and an
        // input made only of slashes ends up as "".
        String retPath = path.replace('\\', '/');

        // 去掉开始"/"
        while (retPath.length() > 0 && retPath.startsWith("/")) {
            retPath = retPath.substring(1);
        }
        // 去掉结尾的"/"
        while (retPath.length() > 0 && retPath.endsWith("/")) {
            retPath = retPath.substring(0, retPath.length() - 1);
        }

        return retPath;
    }


    /**
     * 拼装路径
     *
     * @param origin 可以是文件的全路径，可以是相对根路径（根据默认存储配置的根路径），
     *               可以是包含协议的路径，也可以是file:///开头的路径
     * @return 拼装好的全路径
     */
    public String constructAbsolutePath(String origin) {
        Context context = getContext();

        String relativePath;

        if (Scope.LocalScope.match(origin)) {
            // The scope's protocol prefix is cut off and the rest is normalised before being
            // joined to that scope's root with a single "/".
            relativePath = origin.substring(Scope.LocalScope.getProtocol().length());
            relativePath = formatPath(relativePath);
            return context.getFilesDir().getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalCacheScope.match(origin)) {
            relativePath = origin.substring(Scope.LocalCacheScope.getProtocol().length());
            relativePath = formatPath(relativePath);
            return context.getCacheDir().getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalExtScope.match(origin)) {
            relativePath = origin.substring(Scope.LocalExtScope.getProtocol().length());
            relativePath = formatPath(relativePath);
            return context.getExternalFilesDir("").getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalExtCacheScope.match(origin)) {
            relativePath = origin.substring(Scope.LocalExtCacheScope.getProtocol().length());
            relativePath = formatPath(relativePath);
            return context.getExternalCacheDir().getAbsolutePath() + "/" + relativePath;
        } else if (origin.startsWith("file:///")) {
            relativePath =origin.substring("file:///".length());
            relativePath = formatPath(relativePath);
            return "/" + relativePath;
        }else if (origin.indexOf("/") == 0) {
            // An absolute path is returned exactly as given, without formatPath, so trailing
            // slashes and backslashes stay.
            return origin;
        } else {
            relativePath = formatPath(origin);
            // A relative "a/b" becomes getDefaultRoot() + "/a/b".
            return this.getDefaultRoot() + "/" + relativePath;
        }
    }

    /**
     * 建立文件夹
     * @param origin 文件路径
     * @return 是否成功
     */
    public boolean mkdirs(String origin) {
        // Returns false when a regular file already occupies the path; otherwise it gives
        // File.mkdirs' result, which is also false when the directory already exists.
        File file = this.getFile(origin);
        if (file.isFile()) return false;
        return file.mkdirs();
    }

    /**
     * 建立当前文件夹
     * @param origin 文件路径
     * @return 是否成功
     */
    public boolean mkdir(String origin) {
        File file = this.getFile(origin);
        if (file.isFile()) return false;
        return file.mkdir();
    }

    /**
     * 创建文件，如果path不存在会递归创建
     * @param origin 文件路径
     * @return 文件对象
     */
    public File createNewFile(String origin) throws IOException {
        // Creates missing parent directories before the file itself; an existing file is returned
        // untouched rather than truncated.
        File file = getFile(origin);

        File dir = file.getParentFile();
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        if (! file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * 判断文件是否存在
     *
     * @param origin 文件路径
     * @return 是否存在
     */
    public boolean exists(String origin) {
        return this.getFile(origin).exists();
    }

    /**
     * 判断是否为文件夹
     *
     * @param origin 文件路径
     * @return 是否为文件夹
     */
    public boolean isDirectory(String origin) {
        return this.getFile(origin).isDirectory();
    }

    /**
     * 判读是否为文件
     *
     * @param origin 文件路径
     * @return 是否为文件
     */
    public boolean isFile(String origin) {
        return this.getFile(origin).isFile();
    }

    /**
     * 获取文件
     * @param origin 文件路径
     * @return 文件对象
     */
    public File getFile(String origin) {
        // Every String-based method in this class resolves its path here, so changes to
        // constructAbsolutePath affect them all.
        String path = this.constructAbsolutePath(origin);
        return new File(path);
    }


    /**
     * 拼装路径
     *
     * @param origin 文件路径
     * @param scope 作用域
     * @return 完整路径
     */
    public String constructAbsolutePath(String origin, Scope scope) throws IOException {
        // Unlike the one-argument overload, origin is always taken as relative to the given
        // scope's root; no protocol prefix is stripped. Any other scope, including null, raises
        // IOException.
        Context context = getContext();

        String relativePath;

        if (Scope.LocalScope.equals(scope)) {
            relativePath = this.formatPath(origin);
            return context.getFilesDir().getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalCacheScope.equals(scope)) {
            relativePath = this.formatPath(origin);
            return context.getCacheDir().getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalExtScope.equals(scope)) {
            relativePath = this.formatPath(origin);
            return context.getExternalFilesDir("").getAbsolutePath() + "/" + relativePath;
        } else if (Scope.LocalExtCacheScope.equals(scope)) {
            relativePath = this.formatPath(origin);
            return context.getExternalCacheDir().getAbsolutePath() + "/" + relativePath;
        } else {
            throw new IOException("scope is no defined");
        }
    }

    /**
     * 获取文件
     * @param origin 文件路径
     * @param matches 需要适配的文件范围，传 null 则默认匹配所有
     * @return 找到的文件，都不存在时返回 LocalScope 下的文件
     */
    public File getFile(String origin, Scope[] matches) throws IOException {
        // Without a list, scopes are searched in the order internal, external, cache, external
        // cache, and the first existing file wins.
        if (matches == null) {
            matches = new Scope[] {
                    Scope.LocalScope,
                    Scope.LocalExtScope,
                    Scope.LocalCacheScope,
                    Scope.LocalExtCacheScope,
            };
        }

        String path;

        for (int i = 0; i < matches.length; i++) {
            path = this.constructAbsolutePath(origin, matches[i]);
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }

        // When nothing exists, the internal-storage path is returned even if LocalScope was not
        // among the matches, so callers can create the file there.
        path = this.constructAbsolutePath(origin, Scope.LocalScope);
        return new File(path);
    }

    /**
     * 打开文件
     * @param origin 文件路径，参考 constructAbsolutePath 方法
     * @return 是否成功响应打开请求
     */
    public boolean openFile(String origin) {
        File file = this.getFile(origin);
        return this.openFile(file);
    }


    /**
     * 打开文件
     * @param file 要打开的文件
     * @return 是否打开成功
     */
    public boolean openFile(File file) {
        // Directories and missing paths are rejected before any intent is built.
        if (file.isFile() == false) {
            return false;
        }

        String mimeType = this.getMIMEType(file);
        Intent intent = this.getIntentByMimeType(file, mimeType);

        FXInterface vvNaiveInterface = FXPlatform.getInstance().getInterface();

        try {
            // true only means the intent was handed over without an exception, not that an app
            // actually displayed the file.
            vvNaiveInterface.invoke(intent);
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * 获取用于打开file的intent
     * @param file 需要打开的文件
     * @param type 文件类型
     * @return 组装好的intent
     */
    private Intent getIntentByMimeType(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }

    /**
     * 根据扩展名获取对应的 MIME 类型
     *
     * @param extensions 扩展名数组
     * @return mime类型
     */
    private String getMIMEType(String[] extensions) {
        if (extensions == null || extensions.length == 0) {
            return "*/*";
        }
        StringBuilder mimeType = new StringBuilder();
        for (int i = 0; i < extensions.length; i++) {
            String extension = extensions[i];

            // The map loads lazily on first use. If both sources fail it stays null, so the load
            // is tried again for the next extension and the next call.
            if (mimeTypeMap == null) {
                // 从自定义文件中读取
                Resources resources = this.getContext().getResources();
                // The custom mapping file's location comes from a string resource and is resolved
                // through getFile, so it follows constructAbsolutePath's rules.
                String mimeTypeLocalFile = resources.getString(R.string.fox_core_mimeType_file);
                try {
                    File mimeTypeFile = this.getFile(mimeTypeLocalFile);
                    if (mimeTypeFile.exists()) {
                        mimeTypeMap = PropertiesUtil.load(mimeTypeFile, encoding);
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }

                // The bundled raw mapping resource is used only when the custom file is missing or
                // failed to load.
                if (mimeTypeMap == null) {
                    // 从资源目录读取，如果自定义文件不存在，则使用从资源目录下的
                    InputStream inputStream = null;
                    try {
                        inputStream = resources.openRawResource(R.raw.mimetype_mapping);
                        mimeTypeMap = PropertiesUtil.load(inputStream, encoding);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

            }
            String type = null;
            if (mimeTypeMap != null) {
                // The lookup uses the extension exactly as given; no case folding happens here, so
                // it must match the map's keys.
                type = mimeTypeMap.get(extension);
            }
            if (type == null) {
                type = "*/*";
            }

            if (mimeType.length() > 0) {
                mimeType.append(";");
            }
            mimeType.append(type);
        }

        return mimeType.toString();
    }

    /**
     * 根据文件名获取对应的 MIME 类型
     *
     * @param file 要打开的文件
     * @return mime类型
     */
    private String getMIMEType(File file) {
        String fileName = file.getName();
        int pos = fileName.lastIndexOf(".");

        if (pos == -1 || pos == fileName.length() - 1) {
            return "*/*";
        } else {
            String extension = fileName.substring(pos + 1);
            return this.getMIMEType(new String[]{extension});
        }
    }

    /**
     * 打开文件流
     *
     * @param file 要打开的文件
     * @return 文件流
     * @throws IOException IO异常
     */
    public InputStream openInputStream(File file) throws IOException {
        // Reads through the SecurityInputStream wrapper; the raw variants below skip it.
        if (file.exists() == false) {
            throw new IOException("file[" + file.getAbsolutePath() + "]not exist");
        }
        return new SecurityInputStream(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * 打开文件流
     *
     * @param file 要打开的文件对象
     * @return 指定文件的输出流
     * @throws IOException IO异常
     */
    public OutputStream openOutputStream(File file) throws IOException {
        // If the parent directory is missing it is created. Otherwise any existing target is
        // removed first, recursively if it is a directory, and the FileOutputStream then creates a
        // fresh file.
        File dir = file.getParentFile();
        if (dir.isDirectory() == false) {
            dir.mkdirs();
        } else {
            deleteFile(file);
        }
        return new SecurityOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /**
     * 打开未加密的文件流
     *
     * @param file 要打开的文件
     * @return 文件流
     * @throws IOException IO异常
     */
    public InputStream openRawInputStream(File file) throws IOException {
        if (file.exists() == false) {
            String message = String.format("file[%s] not exist", file.getAbsolutePath());
            throw new IOException(message);
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * 打开未加密的文件流
     *
     * @param file 要打开的文件对象
     * @return 指定文件的输出流
     * @throws IOException IO异常
     */
    public OutputStream openRawOutputStream(File file) throws IOException {
        // Same preparation as openOutputStream, but the stream is returned without the security
        // wrapper.
        File dir = file.getParentFile();
        if (dir.isDirectory() == false) {
            dir.mkdirs();
        } else {
            deleteFile(file);
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * 获取文件内容，并转换为base64编码
     *
     * @param origin 文件路径
     * @return 文件内容的base64编码
     * @throws IOException IO异常
     */
    public String getContentAsBase64(String origin) throws IOException {
        byte[] bytes = this.getContentAsBytes(origin);
        // NO_WRAP gives one continuous Base64 line with no newline characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * 获取文件内容，并转换为string
     *
     * @param origin          文件路径
     * @param enc 字符串的编码
     * @return 文件内容
     * @throws IOException IO异常
     */
    public String getContentAsString(String origin, String enc) throws IOException {
        byte[] bytes = this.getContentAsBytes(origin);
        // enc is a charset name; an unsupported name raises UnsupportedEncodingException, which is
        // an IOException.
        return new String(bytes, enc);
    }


    /**
     * 获取文件内容，并转换为string
     *
     * @param file          file对象
     * @param enc 字符串的编码
     * @return 文件内容
     * @throws IOException IO异常
     */
    public String getContentAsString(File file, String enc) throws IOException {
        byte[] bytes = this.getContentAsBytes(file);
        return new String(bytes, enc);
    }

    /**
     * 读取内容到byte中
     * @param origin 文件路径
     * @return 文件内容的byte
     * @throws IOException IO异常
     */
    public byte[] getContentAsBytes(String origin) throws IOException {
        File file = this.getFile(origin);
        return this.getContentAsBytes(file);
    }

    /**
     * 读取内容到byte中
     * @param file 文件对象
     * @return 文件内容的byte
     * @throws IOException IO异常
     */
    public byte[] getContentAsBytes(File file) throws IOException {
        // Reads the whole file into memory in 1 KB chunks through openInputStream; a missing file
        // fails there with IOException before anything is read.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = this.openInputStream(file);
            byte[] buf = new byte[1024]; // 1k
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * 读取没加密的内容到byte中
     *
     * @param file 要读取的文件对象
     * @return 文件内容的byte
     * @throws IOException IO异常
     */
    public byte[] getRawContentAsBytes(File file) throws IOException {
        // Same loop as getContentAsBytes, but goes through openRawInputStream, so the bytes are
        // returned without the security wrapper.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = this.openRawInputStream(file);
            byte[] buf = new byte[1024]; // 1k
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return outputStream.toByteArray();
    }


    /**
     * 将内容设置到文件
     *
     * @param origin 文件路径
     * @param content base64编码的文件内容
     * @throws IOException IO异常
     */
    public void setContentAsBase64(String origin, String content) throws IOException {
        // Expects unwrapped Base64, matching getContentAsBase64; malformed input makes
        // Base64.decode throw IllegalArgumentException.
        byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
        this.setContentAsBytes(origin, bytes);
    }


    /**
     * 将内容设置到文件
     *
     * @param origin  文件路径
     * @param content 文件的值
     * @param enc     文件使用的编码
     * @throws IOException IO异常
     */
    public void setContentAsString(String origin, String content, String enc) throws IOException {
        File file = this.getFile(origin);
        byte[] bytes = content.getBytes(enc);
        this.setContentAsBytes(file, bytes);
    }

    /**
     * 将内容设置到文件
     *
     * @param file 要设置的文件对象
     * @param content 文件的值
     * @param enc     文件使用的编码
     * @throws IOException IO异常
     */
    public void setContentAsString(File file, String content, String enc) throws IOException {
        byte[] bytes = content.getBytes(enc);
        this.setContentAsBytes(file, bytes);
    }

    /**
     * 将内容设置到文件中
     * @param origin 文件路径
     * @param content 文件内容
     * @throws IOException IO异常
     */
    public void setContentAsBytes(String origin, byte[] content) throws IOException {
        File file = this.getFile(origin);
        this.setContentAsBytes(file, content);
    }

    /**
     * 将内容设置到文件中
     * @param file 文件对象
     * @param content 文件内容
     * @throws IOException IO异常
     */
    public void setContentAsBytes(File file, byte[] content) throws IOException {
        // Any existing file is replaced, because openOutputStream deletes it first. Write failures
        // propagate, but a failure while closing is only logged.
        OutputStream outputStream = null;
        try {
            outputStream = this.openOutputStream(file);
            outputStream.write(content);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * 将内容设置到文件中，不用加密则直接写入文件
     *
     * @param file 文件对象
     * @param content 文件内容
     * @throws IOException IO异常
     */
    public void setRawContentAsBytes(File file, byte[] content) throws IOException {
        // Mirrors setContentAsBytes but writes through openRawOutputStream, so the content goes to
        // disk without the security wrapper.
        OutputStream outputStream = null;
        try {
            outputStream = this.openRawOutputStream(file);
            outputStream.write(content);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }


    /**
     * 返回上次修改文件的日期和时间。
     *
     * @param origin 文件路径
     * @return File.lastModified()
     */
    public long lastModified(String origin) {
        File file = this.getFile(origin);
        // File.lastModified returns 0 when the path does not exist.
        return file.lastModified();
    }

    /**
     * 设置文件的上次修改日期和时间。
     *
     * @param origin        文件路径
     * @param lastModified 修改日期
     * @return boolean
     */
    public boolean setLastModified(String origin, long lastModified) {
        File file = this.getFile(origin);
        return file.setLastModified(lastModified);
    }

    /**
     * 返回文件的长度 (以字节为单位)。
     *
     * @param origin 文件路径
     * @return long，可能为0。
     */
    public long length(String origin) {
        File file = this.getFile(origin);
        // File.length gives 0 for a missing file, so 0 does not prove the file exists and is
        // empty.
        return file.length();
    }

    /**
     * 删除文件
     *
     * @param origin 路径
     * @return 是否成功
     */
    public boolean delete(String origin) {
        File file = this.getFile(origin);
        // A missing path gives false before deleteFile is reached.
        if (file.exists() == false) {
            return false;
        }
        return this.deleteFile(file);
    }


    /**
     * 删除文件
     *
     * @param file 要删除的文件对象
     * @return 成功或失败
     */
    public boolean deleteFile(File file) {
        // Deletes depth-first, children before their directory, because a non-empty directory
        // cannot be removed. The result reflects only the top-level entry; failures on children
        // are not reported, and a path that is neither file nor directory gives false.
        boolean res = false;
        if (file.isFile()) {
            res = deleteFileSafely(file);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0, len = files.length; i < len; i++) {
                deleteFile(files[i]);
            }
            res = deleteFileSafely(file);
        }
        return res;
    }

    /**
     * 安全删除文件
     * 先重命命文件，然后删除
     *
     * @param file 要删除的文件对象
     * @return 是否成功
     */
    public boolean deleteFileSafely(File file) {
        if (file != null) {
            // The file is renamed to its own path plus the current milliseconds (for example
            // "/x/a.txt" to "/x/a.txt123") and then deleted. If the rename fails, the temp path
            // does not exist, delete returns false and the original is left in place.
            String tmpPath = file.getAbsolutePath() + System.currentTimeMillis();
            File tmp = new File(tmpPath);
            file.renameTo(tmp);
            return tmp.delete();
        }
        return false;
    }

    /**
     * 获取文件列表
     *
     * @param origin 文件路径
     * @return File[]，文件列表
     */
    public File[] listFiles(String origin) {
        File file = this.getFile(origin);
        // Returns null for a missing path; File.listFiles also returns null when the path is a
        // regular file.
        if (file.exists() == false) {
            return null;
        }
        return file.listFiles();
    }

    /**
     * 文件复制
     *
     * @param sOrigin 要复制的文件
     * @param eOrigin 复制到的文件
     */
    public void copy(String sOrigin, String eOrigin) throws Exception {
        File sFile = this.getFile(sOrigin);
        File eFile = this.getFile(eOrigin);
        this.copy(sFile, eFile);
    }

    /**
     * 文件复制
     *
     * @param sFile 要复制的文件
     * @param eFile 复制到的文件
     */
    public void copy(File sFile, File eFile) throws Exception {
        // -1 for both start and length means copy the whole source.
        this.copy(sFile, eFile, -1, -1);
    }

    /**
     * 文件复制
     *
     * @param sFile  要复制的文件
     * @param eFile  复制到的文件
     * @param start  开始位置
     * @param length 长度
     */
    public void copy(File sFile, File eFile, long start, long length) throws Exception {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        FileChannel fcin = null;
        FileChannel fcout = null;
        try {
            // 目标文件夹不存在则递归创建，否则删除已存在的目标文件
            File dir = eFile.getParentFile();
            // When the target's parent exists, any existing target is deleted first; otherwise the
            // parent chain is created.
            if (!dir.exists()) {
                dir.mkdirs();
            } else {
                deleteFile(eFile);
            }
            fin = new FileInputStream(sFile);
            fout = new FileOutputStream(eFile);
            fcin = fin.getChannel();
            fcout = fout.getChannel();
            // With start = 10 and length = -1, length becomes the full source size and transferTo
            // begins at offset 10, stopping at the end of the source.
            if (start == -1) {
                start = 0;
            }
            if (length == -1) {
                length = sFile.length();
            }
            fcin.transferTo(start, length, fcout);
        } finally {
            // Each close sits in its own try, so a failure on one is logged and the remaining
            // channels and streams still get closed.
            if (fcin != null) {
                try {
                    fcin.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (fcout != null) {
                try {
                    fcout.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

    }


    // ---------------------------- 业务 -----------------------------
    /**
     * 调用系统文件选择器
     * @param mimeTypes 文件扩展名数组
     * @param callbackContext 回调函数
     */
    public void choose(String title, String[] mimeTypes, final ICallback callbackContext) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeType = this.getMIMEType(mimeTypes).split(";");
        intent.setType(mimeType.length == 1 ? mimeType[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        FXInterface vvNaiveInterface = FXPlatform.getInstance().getInterface();
        // The request code obtained here is passed to invoke together with the listener, so the
        // picker result reaches this listener.
        int requestCode = vvNaiveInterface.getRequestCode();
        FXIntentListener listener = new FXIntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                // OK with a path that FileUtils can resolve reports SUCCESS with that path; an
                // unresolvable Uri reports ERROR; cancel reports CANCEL; other result codes
                // trigger no callback.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI of the selected file
                    Uri uri = data.getData();
                    String path = FileUtils.getPath(FXPlatform.getInstance().getMainActivity(), uri);
                    if (path != null) {
                        callbackContext.callback(ICallback.SUCCESS, path);
                        return;
                    }
                    callbackContext.callback(ICallback.ERROR, "文件解析失败");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callbackContext.callback(ICallback.CANCEL, "取消选择");
                }
            }
        };
        try {
            vvNaiveInterface.invoke(requestCode, intent, listener);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // If the picker cannot be launched, the caller still gets one ERROR callback carrying
            // the exception message.
            callbackContext.callback(ICallback.ERROR, ex.getMessage());
        }
    }

    /**
     * 是否要申请存储权限
     * @param path 文件路径
     * @return 是否需要申请
     */
    public boolean needApplyExtStoragePermission(String path) {
        // The app-specific external directories are checked first because they sit under the
        // shared external storage root; for example a path under getLocalExtRoot() needs no
        // permission, while any other path under that root does.
        if (path.startsWith(this.getLocalExtRoot())) {
            return false;
        }
        if (path.startsWith(this.getLocalExtCacheRoot())) {
            return false;
        }

        if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        return false;
    }

    /**
     * 申请存储权限
     * @param callbackContext 回调函数
     */
    public void applyExtStoragePermission(final ICallback callbackContext) {

        // Requests both read and write external storage; PermissionHelper shows the warning text
        // and the outcome reaches the caller as SUCCESS or ERROR.
        String warnStr = "APP需要赋予访问存储的权限，不开启将无法正常工作！";
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        PermissionCallback cb = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                callbackContext.callback(ICallback.SUCCESS, "success");
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                callbackContext.callback(ICallback.ERROR, "无权限访问存储");
            }
        };

        PermissionHelper.requestPermissions(permissions, warnStr, cb);
    }

    /**
     * 对文件进行加密
     * @param sourceFile 需要加密的文件
     * @param desFile 加密后的文件
     * @return 是否成功
     * @throws IOException IO异常
     */
    public boolean encryptFile(File sourceFile, File desFile) throws IOException {
        // Reads the whole source raw into memory and encrypts it with the public cipher in one
        // call before writing desFile. Read errors propagate directly; cipher and write errors are
        // wrapped as IOException. The method never returns false; it throws instead.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        BufferedOutputStream fileOutputStream = null;
        try{
            SecurityManager sm = SecurityManager.getInstance();
            byte[] data = sm.getPublicCipher().encrypt(outputStream.toByteArray());
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(desFile));
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return true;
    }

    /**
     * 对文件进行解密
     * @param sourceFile 需要解密的文件
     * @param desFile 解密后的文件
     * @return 是否成功
     * @throws IOException IO异常
     */
    public boolean decryptFile(File sourceFile, File desFile) throws IOException {
        // Reverse of encryptFile: loads the whole source raw, decrypts it with the same public
        // cipher object, and writes the plain bytes to desFile, wrapping any cipher or write error
        // as IOException.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        BufferedOutputStream fileOutputStream = null;
        try{
            SecurityManager sm = SecurityManager.getInstance();
            byte[] data = sm.getPublicCipher().decrypt(outputStream.toByteArray());
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(desFile));
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return true;
    }

}

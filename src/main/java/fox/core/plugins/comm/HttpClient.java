/*
 * Exposes HTTP file transfer, generic requests and background message services to JavaScript
 * through the methods annotated as JavascriptInterface. Each transfer method reads a JSON options
 * string (timeout, cover, and sometimes fileService, thumbnail or encoding), may open a
 * LoadingDialog, and then takes one of two paths. When the proxy call is synchronous it does the
 * work on the calling thread and returns the wrapped result. When isAsync is true it starts a new
 * thread, returns an empty JSON object at once and reports the outcome later through callback,
 * success or error. Download methods first compare an MD5 digest of the local file with the
 * server's stamp so unchanged files are not fetched again, and upload methods zip a directory into
 * a sibling ".zip" file that is deleted afterwards. Message service tasks live in one static map
 * keyed by caller key, shared by every instance.
 */
package fox.core.plugins.comm;

import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.loading.LoadingDialog;
import fox.core.recorder.Recorder;
import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.MD5Util;
import fox.core.util.Switcher;
import fox.ninetales.FXPluginResult.Status;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient extends FXProxy {
    private static Logger logger = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Shared by all HttpClient instances and keyed by the caller's key; registerMessageService
     * keeps at most one task per key by replacing and cancelling the previous one. A
     * ConcurrentHashMap lets register, unregister and lookup run from different threads without
     * extra locking.
     */
    private static Map<String,MsgServiceTask> msgServiceTaskMap = new ConcurrentHashMap<>();

    /**
     * Names the temporary archive for a directory upload by appending ".zip" to the full path, so
     * "/data/photos" becomes "/data/photos.zip", a sibling of the directory rather than a file
     * inside it.
     */
    private static File getZipFile(String filePath){
        return new File(filePath+".zip");
    }
    

    /**
     * Uploads a file, or a directory zipped first, through HttpRequester.upload, and returns a
     * JSONObject rather than a String as the other transfer methods do. In synchronous mode the
     * object returned is the wrapped result; in async mode it is an empty object and the result
     * arrives through callback with SUCCESS or ERROR.
     */
    @JavascriptInterface
    public Object upload(final String uploadFileServiceURL,final String savePath,final String saveName,final String filePath, final String options) {
        // Captured once into a final local so the worker thread and the outer catch use the same
        // mode the call started with.
        final boolean isCallback = this.isAsync();
        // Records whether this call opened the LoadingDialog, so that only the call that opened it
        // closes it; every finally block below checks it before closing.
        final Switcher loadingSwitch = new Switcher();
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            final File file = fa.getFile(filePath);
            // Existence is checked before options are parsed, so a missing file returns its error
            // before any dialog is opened and nothing needs closing.
            if (!file.exists()) {
                String err = String.format("file[%s] not exist", file.getAbsolutePath());
                JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
                if (isAsync()){
                    callback(Status.ERROR, jobj);
                    return new JSONObject();
                }
                return jobj;
            }
            // A missing timeout becomes -1 and a missing cover becomes false; both values are
            // passed on unchanged to the chosen path.
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            // The dialog is opened on the calling thread but closed by whichever path does the
            // upload, which in async mode is the worker thread's finally block.
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            // Synchronous path: zipping, upload and clean-up all happen before this method
            // returns, and any exception propagates to the outer catch after the finally below has
            // already run.
            if(!isCallback){
                // 不是回调
                InputStream in = null;
                boolean rollBack = false;
                File backupFile = null;
                try {
                    // A directory cannot be streamed directly, so it is zipped into the sibling
                    // archive and that archive is read instead; rollBack marks the archive as
                    // temporary so the finally block deletes it.
                    if(file.isDirectory()){
                        backupFile = getZipFile(file.getAbsolutePath());
                        GZIPUtil.zipDirectory(file, backupFile, "");
                        in = fa.openRawInputStream(backupFile);
                        rollBack = true;
                    } else {
                        in = fa.openInputStream(file);
                        rollBack = false;
                    }
                    // 上传文件
                    String uploadFile =null;
                    // With a null or empty saveName the server name is the local name; for a
                    // directory that is the directory's own name such as "photos", not
                    // "photos.zip". Only text after the last "/" is kept, so "a/b.txt" would
                    // become "b.txt".
                    if(saveName==null||saveName.length()==0){
                        uploadFile = file.getName();
                        int point =uploadFile.lastIndexOf("/");
                        if(point!=-1){
                            uploadFile = uploadFile.substring(point+1);
                        }
                    } else {
                        uploadFile = saveName;
                    }
                    // 执行上传
                    boolean upload = HttpRequester.upload(uploadFileServiceURL, null, savePath, uploadFile, in, timeout);
                    JSONObject jobj;
                    if (upload) {
                        jobj = JsonResult.wrap(ICallback.SUCCESS, "success", upload);
                    } else {
                        jobj = JsonResult.wrap(ICallback.ERROR, "fail", upload);
                    }
                    return jobj;
                } finally {
                    // 关闭处理
                    if(loadingSwitch.isOn()){
                        LoadingDialog.close();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                        }
                    }
                    // Only true when a zip was created, so backupFile is never null when
                    // deleteFile is reached here.
                    if (rollBack) {
                        fa.deleteFile(backupFile);
                    }
                }
            }
            // Asynchronous path: the same steps as above, run on a new thread that captures the
            // final locals; exceptions here never reach the outer catch and are reported as an
            // ERROR callback instead.
            Thread taskThread = new Thread() {
                public void run() {
                    InputStream in = null;
                    boolean rollBack = false;
                    File backupFile = null;
                    try {
                        String uploadFile =null;
                        if(file.isDirectory()){
                            backupFile = getZipFile(file.getAbsolutePath());
                            GZIPUtil.zipDirectory(file, backupFile, "");
                            in = fa.openRawInputStream(backupFile);
                            rollBack = true;
                        } else {
                            in = fa.openInputStream(file);
                            rollBack = false;
                        }
                        // 上传文件
                        if(saveName==null||saveName.length()==0){
                            uploadFile = file.getName();
                            int point =uploadFile.lastIndexOf("/");
                            if(point!=-1){
                                uploadFile = uploadFile.substring(point+1);
                            }
                        } else {
                            uploadFile = saveName;
                        }
                        boolean upload = HttpRequester.upload(uploadFileServiceURL, null, savePath, uploadFile, in, timeout);
                        JSONObject jobj;
                        if (upload) {
                            jobj = JsonResult.wrap(ICallback.SUCCESS, "success", upload);
                            callback(Status.SUCCESS, jobj);
                        } else {
                            jobj = JsonResult.wrap(ICallback.ERROR, "fail", upload);
                            callback(Status.ERROR, jobj);
                        }
                    } catch (Exception e) {
                        // Any failure in zipping, opening the stream or uploading becomes an ERROR
                        // callback carrying the exception message and empty data.
                        String err = e.getMessage();
                        logger.error(err, e);
                        JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
                        callback(Status.ERROR, jobj);
                    } finally {
                        // 关闭处理
                        if(loadingSwitch.isOn()){
                            LoadingDialog.close();
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                logger.error(e.getMessage());
                            }
                        }
                        if (rollBack) {
                            fa.deleteFile(backupFile);
                        }
                    }
                }
            };
            // The caller receives an empty JSON object immediately; the real outcome is delivered
            // only through callback from the thread.
            taskThread.start();
            return new JSONObject();
        } catch (Exception e) {
            // Reached by failures before the thread starts, such as resolving the file or parsing
            // options, and by exceptions from the synchronous path after its finally has closed
            // the dialog and removed the archive.
            String err = e.getMessage();
            logger.error(err, e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject();
            }
            return jobj;
        }
    }

    /**
     * Uploads a single file in pages of pageSize through HttpRequester.breakpointUpload and
     * returns a JSON string. Only async mode reports progress; a pageSize that is not an integer
     * raises NumberFormatException, which ends up as an error result.
     */
    @JavascriptInterface
    public String breakpointUpload(final String uploadFileServiceURL,final String savePath,final String saveName,final String filePath,final String pageSize,
                          final String options){
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            final File file = fa.getFile(filePath);
            if (!file.exists()) {
                String err = String.format("file[%s] not exist", file.getAbsolutePath());
                JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
                if (isCallback){
                    callback(Status.ERROR, jobj);
                    return new JSONObject().toString();
                }
                return jobj.toString();
            }
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if(isCallback){
                // Progress listener for async mode: each increment x is added to a running total
                // held in this instance and clamped to the range 0 to 100. For example increments
                // of 60 and then 50 give 110, which is reported as 100; a total below zero is
                // reported as 0.
                final IProcess fn = new IProcess() {
                    private double sum= 0;
                    @Override
                    public void work(String message, double x) {
                        sum+=x;
                        if(sum>100){
                            sum=100;
                        } else if ((sum<0)){
                            sum=0;
                        }
                        // Progress goes out through process with code 3 instead of callback, so
                        // the final callback remains the single completion signal.
                        JSONObject jobj = JsonResult.wrap(3, message, sum);
                        HttpClient.this.process(jobj);
                    }
                };
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            // pageSize is parsed inside the thread, so a bad value is reported as
                            // an ERROR callback rather than as a return value.
                            Integer sz = Integer.parseInt(pageSize);
                            boolean upload = HttpRequester.breakpointUpload(uploadFileServiceURL, null, savePath,saveName,file,timeout,sz,fn);
                            JSONObject jobj;
                            if (upload) {
                                jobj = JsonResult.wrap(ICallback.SUCCESS, "success", upload);
                                callback(Status.SUCCESS, jobj);
                            } else {
                                jobj = JsonResult.wrap(ICallback.ERROR, "fail", upload);
                                callback(Status.ERROR, jobj);
                            }
                        } catch (Exception e) {
                            String err = e.getMessage();
                            logger.error(err, e);
                            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
                            callback(Status.ERROR, jobj);
                        } finally {
                            // 关闭处理
                            if(loadingSwitch.isOn()){
                                LoadingDialog.close();
                            }
                        }
                    }
                };
                thread.start();
                return new JSONObject().toString();
            }
            try {
                Integer sz = Integer.parseInt(pageSize);
                // The synchronous call passes null as the listener, so no progress is reported on
                // this path.
                boolean upload = HttpRequester.breakpointUpload(uploadFileServiceURL, null, savePath,saveName,file,timeout,sz,null);
                JSONObject jobj;
                if (upload) {
                    jobj = JsonResult.wrap(ICallback.SUCCESS, "success", upload);
                } else {
                    jobj = JsonResult.wrap(ICallback.ERROR, "fail", upload);
                }
                return jobj.toString();
            } finally {
                // 关闭处理
                if(loadingSwitch.isOn()){
                    LoadingDialog.close();
                }
            }
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        }
    }


    /**
     * Downloads fileName from the file service into savePath, skipping the transfer when the local
     * file's MD5 already matches the server stamp. Both success and fail results carry the
     * absolute local path as data.
     */
    @JavascriptInterface
    public String download(final String downloadFileServiceURL,final String fileName,final String savePath, String options) {
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            final File file = fa.getFile(savePath);
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final String fileService = JsonHelper.getValue(option,"fileService",null);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            // thumbnail defaults to false and is only forwarded to HttpRequester.download.
            final boolean thumbnail = JsonHelper.getValueAsBoolean(option,"thumbnail",false);
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if (!isCallback) {
                // 不是回调
                OutputStream out = null;
                try {
                    boolean download = false;
                    // A missing, non-regular or empty local file always downloads. Otherwise the
                    // server stamp is fetched and compared case-insensitively with the local MD5,
                    // so "ABC1" and "abc1" count as equal and skip the download. A null local
                    // digest forces a download, and a null server stamp also forces one because
                    // equalsIgnoreCase(null) is false.
                    if (!file.isFile() || file.length() <= 0) {
                        download = true;
                    } else {
                        String serverFileStamp = HttpRequester.getRemoteFileStamp(downloadFileServiceURL,fileService, fileName, timeout);
                        // The digest stream is closed in its own finally before any output stream
                        // is opened, because the output stream writes to the same file that was
                        // just read.
                        InputStream in = fa.openInputStream(file);
                        String fileStamp;
                        try {
                            fileStamp = MD5Util.digestMD5(in);
                        } finally {
                            // 关闭输入流
                            in.close();
                        }
                        if (fileStamp != null) {
                            if (!fileStamp.equalsIgnoreCase(serverFileStamp)) {
                                download = true;
                            }
                        } else {
                            download = true;
                        }
                    }
                    boolean success;
                    if (download) {
                        // The output stream is opened only when a download is needed, so an
                        // unchanged file is never truncated; it is closed in the finally block
                        // even when the download throws.
                        out = fa.openOutputStream(file);
                        success = HttpRequester.download(downloadFileServiceURL,fileService, fileName, out,timeout,thumbnail);
                    } else {
                        // A skipped download counts as success and returns the existing file's
                        // path.
                        success = true;
                    }
                    String filePath = file.getAbsolutePath();
                    JSONObject jobj;
                    if (success) {
                        jobj = JsonResult.wrap(ICallback.SUCCESS, "success", filePath);
                    } else {
                        jobj = JsonResult.wrap(ICallback.ERROR, "fail", filePath);
                    }
                    return jobj.toString();
                } finally {
                    if(loadingSwitch.isOn()){
                        LoadingDialog.close();
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            logger.error(e.getMessage(),e);
                        }
                    }
                }
            }
            Thread thread = new Thread() {
                public void run() {
                    OutputStream out = null;
                    try {
                        boolean download = false;
                        if (!file.isFile() || file.length() <= 0) {
                            download = true;
                        } else {
                            String serverFileStamp = HttpRequester.getRemoteFileStamp(downloadFileServiceURL,fileService, fileName, timeout);
                            InputStream in = fa.openInputStream(file);
                            String fileStamp;
                            try {
                                fileStamp = MD5Util.digestMD5(in);
                            } finally {
                                // 关闭输入流
                                in.close();
                            }
                            if (fileStamp != null) {
                                if (!fileStamp.equalsIgnoreCase(serverFileStamp)) {
                                    download = true;
                                }
                            } else {
                                download = true;
                            }
                        }
                        // Starts as true so that the skip case reports success; it is overwritten
                        // only when a download actually runs.
                        boolean success = true;
                        if (download) {
                            out = fa.openOutputStream(file);
                            success = HttpRequester.download(downloadFileServiceURL,fileService, fileName, out,timeout,thumbnail);
                        }
                        String filePath = file.getAbsolutePath();
                        JSONObject jobj;
                        if (success) {
                            jobj = JsonResult.wrap(ICallback.SUCCESS, "success", filePath);
                            callback(Status.SUCCESS, jobj);
                        } else {
                            jobj = JsonResult.wrap(ICallback.ERROR, "fail", filePath);
                            callback(Status.ERROR, jobj);
                        }
                    } catch (Exception e) {
                        String err = e.getMessage();
                        logger.error(err, e);
                        // Unlike the upload methods, the error result here still carries the local
                        // file path as data.
                        JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, file.getAbsolutePath());
                        callback(Status.ERROR, jobj);
                    } finally {
                        if(loadingSwitch.isOn()){
                            LoadingDialog.close();
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                logger.error(e.getMessage(),e);
                            }
                        }
                    }
                }
            };
            thread.start();
            return new JSONObject().toString();
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            if (isCallback){
                JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err,"");
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            // Synchronous failures return the error with empty data, while async failures before
            // the thread starts go through callback and return an empty object.
            return JsonResult.wrap(ICallback.ERROR, err,"").toString();
        }
    }

    /**
     * Sends the form parameters from data to url and writes the response body to path through
     * HttpRequester.directDownload. There is no stamp comparison, so the target file is opened for
     * writing on every call. The synchronous stream outp is declared outside the try so the outer
     * finally can close it on both success and failure.
     */
    @JavascriptInterface
    public String directDownload(final String url,final String path,String options,String data){
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        OutputStream outp = null;
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            final File file = fa.getFile(path);
            // data is converted to a map before the dialog opens, so malformed data fails without
            // showing the dialog.
            final Map parameter = JsonHelper.toMap(data);
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option, "timeout", -1);
            final boolean cover = JsonHelper.getValueAsBoolean(option, "cover", false);
            if (cover) {
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if (isCallback) {
                Thread thread = new Thread() {
                    public void run() {
                        OutputStream out = null;
                        try {
                            // The worker thread owns its own stream and closes it in its own
                            // finally, ignoring any close error; outp stays null in this mode.
                            out = fa.openOutputStream(file);
                            boolean success = HttpRequester.directDownload(url, parameter, out, timeout);
                            String filePath = file.getAbsolutePath();
                            JSONObject jobj;
                            if (success) {
                                jobj = JsonResult.wrap(ICallback.SUCCESS, "success", filePath);
                                callback(Status.SUCCESS, jobj);
                            } else {
                                jobj = JsonResult.wrap(ICallback.ERROR, "fail", filePath);
                                callback(Status.ERROR, jobj);
                            }
                        } catch (Exception e) {
                            String err = e.getMessage();
                            logger.error(err, e);
                            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, file.getAbsolutePath());
                            callback(Status.ERROR, jobj);
                        } finally {
                            if (loadingSwitch.isOn()) {
                                LoadingDialog.close();
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    // ignore error
                                }
                            }
                        }
                    }
                };
                thread.start();
                return new JSONObject().toString();
            }
            try {
                // The stream is assigned to the method-level variable: the inner finally below
                // closes only the dialog, and the outer finally closes the stream after any catch
                // has built the error result.
                outp = fa.openOutputStream(file);
                boolean success = HttpRequester.directDownload(url, parameter, outp, timeout);
                String filePath = file.getAbsolutePath();
                JSONObject jobj;
                if (success) {
                    jobj = JsonResult.wrap(ICallback.SUCCESS, "success", filePath);
                } else {
                    jobj = JsonResult.wrap(ICallback.ERROR, "fail", filePath);
                }
                return jobj.toString();
            } finally {
                if (loadingSwitch.isOn()) {
                    LoadingDialog.close();
                }
            }
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
            if (isCallback) {
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        } finally {
            if(outp!=null){
                try {
                    outp.close();
                } catch (Exception e){
                    // ignore
                }
            }
        }
    }
    /**
     * Uploads a file, or a zipped directory, to url together with the form parameters from data,
     * and returns the server's response body as the result data. Unlike upload, success is decided
     * by the HTTP status code, and the name sent is always the local name: a directory "photos" is
     * sent as "photos.zip".
     */
    @JavascriptInterface
    public String directUpload(final String url, final String filePath,String options,String data){
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            final File file = fa.getFile(filePath);
            final Map parameter = JsonHelper.toMap(data);
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if(!isCallback){
                // 不是回调
                InputStream in = null;
                boolean rollBack = false;
                File backupFile = null;
                try {
                    String uploadFile;
                    if(file.isDirectory()){
                        backupFile = getZipFile(file.getAbsolutePath());
                        // The name is taken from the archive, so the server sees the ".zip" suffix
                        // for directory uploads.
                        uploadFile = backupFile.getName();
                        GZIPUtil.zipDirectory(file, backupFile, "");
                        in = fa.openRawInputStream(backupFile);
                        rollBack = true;
                    } else {
                        uploadFile = file.getName();
                        in = fa.openInputStream(file);
                        rollBack = false;
                    }
                    // 执行上传
                    HttpResponse httpResponse = HttpRequester.directUpload(url, uploadFile, in, parameter, timeout);
                    JSONObject jobj;
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, is reported as fail, and the response body is included in both cases.
                    if( httpResponse.code == HttpURLConnection.HTTP_OK) {
                        String body = httpResponse.getDataAsString();
                        jobj = JsonResult.wrap(ICallback.SUCCESS, "success", body);
                    } else {
                        String body = httpResponse.getDataAsString();
                        jobj = JsonResult.wrap(ICallback.ERROR, "fail", body);
                    }
                    return jobj.toString();
                } finally {
                    // 关闭处理
                    if(loadingSwitch.isOn()){
                        LoadingDialog.close();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            // ignore error
                        }
                    }
                    // The temporary archive is removed after the stream is closed, whatever the
                    // upload outcome.
                    if (rollBack) {
                        fa.deleteFile(backupFile);
                    }
                }
            }
            Thread taskThread = new Thread() {
                public void run() {
                    InputStream in = null;
                    boolean rollBack = false;
                    File backupFile = null;
                    try {
                        String uploadFile;
                        if(file.isDirectory()){
                            backupFile = getZipFile(file.getAbsolutePath());
                            GZIPUtil.zipDirectory(file, backupFile, "");
                            uploadFile =backupFile.getName();
                            in = fa.openRawInputStream(backupFile);
                            rollBack = true;
                        } else {
                            uploadFile =file.getName();
                            in = fa.openInputStream(file);
                            rollBack = false;
                        }
                        HttpResponse httpResponse = HttpRequester.directUpload(url, uploadFile, in, parameter,timeout);
                        JSONObject jobj;
                        if ( httpResponse.code == HttpURLConnection.HTTP_OK) {
                            String body = httpResponse.getDataAsString();
                            jobj = JsonResult.wrap(ICallback.SUCCESS, "success", body);
                            callback(Status.SUCCESS, jobj);
                        } else {
                            String body = httpResponse.getDataAsString();
                            jobj = JsonResult.wrap(ICallback.ERROR, "fail", body);
                            callback(Status.ERROR, jobj);
                        }
                    } catch (Exception e) {
                        String err = e.getMessage();
                        logger.error(err, e);
                        // Async errors carry the local path as data, while synchronous errors from
                        // the outer catch carry empty data.
                        JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, file.getAbsolutePath());
                        callback(Status.ERROR, jobj);
                    } finally {
                        // 关闭处理
                        if(loadingSwitch.isOn()){
                            LoadingDialog.close();
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                // ignore error
                            }
                        }
                        if (rollBack) {
                            fa.deleteFile(backupFile);
                        }
                    }
                }
            };
            taskThread.start();
            return new JSONObject().toString();
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        }
    }

    /**
     * Downloads fileName into savePath in pages of pageSize through
     * HttpRequester.breakpointDownload, with progress in async mode, unless the local file's MD5
     * already matches the server stamp. Unlike download, only isFile is checked, so an existing
     * empty file still goes through the stamp comparison; the digest is computed from the File
     * directly, and success data is a boolean.
     */
    @JavascriptInterface
    public String breakpointDownload(final String downloadFileServiceURL,final String fileName,final String savePath,final String pageSize,
                            final String options){
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final File file = FileAccessor.getInstance().getFile(savePath);
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final String fileService = JsonHelper.getValue(option,"fileService",null);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if(isCallback){
                // Same clamped running total as in breakpointUpload, but any exception while
                // reporting progress is logged and swallowed so it cannot abort the transfer in
                // progress.
                final IProcess fn = new IProcess() {
                    private double sum= 0;
                    @Override
                    public void work(String message, double x) {
                        try {
                            sum += x;
                            if (sum > 100) {
                                sum = 100;
                            } else if ((sum < 0)) {
                                sum = 0;
                            }
                            JSONObject jobj = JsonResult.wrap(3, message, sum);
                            HttpClient.this.process(jobj);
                        } catch (Exception e){
                            logger.error(e.getMessage(),e);
                        }
                    }
                };
                Thread thread = new Thread() {
                    public void run() {
                            try {
                                boolean download = false;
                                // pageSize is parsed before the stamp check, so a bad value fails
                                // the call even when the file would have been skipped.
                                Integer sz = Integer.parseInt(pageSize);
                                if (!file.isFile()) {
                                    download = true;
                                } else {
                                    String serverFileStamp = HttpRequester.getRemoteFileStamp(downloadFileServiceURL, fileService, fileName, timeout);
                                    String fileStamp = MD5Util.digestMD5(file);
                                    if (fileStamp != null) {
                                        if (!fileStamp.equalsIgnoreCase(serverFileStamp)) {
                                            download = true;
                                        }
                                    } else {
                                        download = true;
                                    }
                                }
                                JSONObject jobj;
                                if (download) {
                                    // The File is passed directly rather than a stream, so
                                    // HttpRequester.breakpointDownload decides how the target file
                                    // is written.
                                    boolean success = HttpRequester.breakpointDownload(downloadFileServiceURL, fileService, fileName, file, timeout, sz, fn);
                                    if (success) {
                                        jobj = JsonResult.wrap(ICallback.SUCCESS, "success", success);
                                        callback(Status.SUCCESS, jobj);
                                    } else {
                                        jobj = JsonResult.wrap(ICallback.ERROR, "fail", success);
                                        callback(Status.ERROR, jobj);
                                    }
                                } else {
                                    // A matching stamp is reported as success with data true and
                                    // no transfer.
                                    jobj = JsonResult.wrap(ICallback.SUCCESS, "success", true);
                                    callback(Status.SUCCESS, jobj);
                                }
                            } catch (Exception e) {
                                String err = e.getMessage();
                                logger.error(err, e);
                                JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, "");
                                callback(Status.ERROR, jobj);
                            } finally {
                                if(loadingSwitch.isOn()){
                                    LoadingDialog.close();
                                }
                            }
                    }
                } ;
                thread.start();
                return new JSONObject().toString();
            }
            try {
                boolean download;
                Integer sz = Integer.parseInt(pageSize);
                if (!file.isFile()) {
                    download = true;
                } else {
                    String serverFileStamp = HttpRequester.getRemoteFileStamp(downloadFileServiceURL, fileService, fileName, timeout);
                    String fileStamp = MD5Util.digestMD5(file);
                    if (fileStamp != null) {
                        if (!fileStamp.equalsIgnoreCase(serverFileStamp)) {
                            download = true;
                        } else {
                            download = false;
                        }
                    } else {
                        download = true;
                    }
                }
                if (download) {
                    boolean success = HttpRequester.breakpointDownload(downloadFileServiceURL, fileService, fileName, file, timeout, sz, null);
                    JSONObject jobj;
                    if (success) {
                        jobj = JsonResult.wrap(ICallback.SUCCESS, "success", success);
                    } else {
                        jobj = JsonResult.wrap(ICallback.ERROR, "fail", success);
                    }
                    return jobj.toString();
                }
                return JsonResult.wrap(ICallback.SUCCESS, "success", true).toString();
            } finally {
                if(loadingSwitch.isOn()){
                    LoadingDialog.close();
                }
            }
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            // Errors in this method carry false as data rather than an empty string.
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err,false);
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        }
    }
    /**
     * Downloads several entries listed in dirs from under batchDir into savePath, fetching only
     * those whose local copy differs from the server. For dirs ["a","b"], batchDir "res" and
     * savePath "/x", it compares remote "res/a" with local "/x/a" and "res/b" with "/x/b"; if only
     * "b" differs, just ["b"] is passed to HttpRequester.batchDownload with root "/x".
     */
    @JavascriptInterface
    public String batchDownload(final String downloadFileServiceURL,final String batchDir,final String dirs,final String savePath, String options) {
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final FileAccessor fa = FileAccessor.getInstance();
            JSONObject option = JsonHelper.parser(options);
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final boolean cover = JsonHelper.getValueAsBoolean(option,"cover",false);
            final String fileService = JsonHelper.getValue(option,"fileService",null);
            if(cover){
                LoadingDialog.open();
                loadingSwitch.on();
            }
            if (isCallback) {
                Thread thread = new Thread() {
                    public void run() {
                            try {
                                // dirs is parsed inside the thread, so a malformed array is
                                // reported as an ERROR callback with data false.
                                JSONArray ja = JsonHelper.parserArray(dirs);
                                final int size = ja.length();
                                final String[] dirIds = new String[size];
                                ja.length();
                                for (int i = 0; i < size; i++) {
                                    dirIds[i] = ja.getString(i);
                                }
                                List<String> downloadArray = new ArrayList<String>();
                                for(int i=0;i<dirIds.length;i++){
                                    final String remoteName = batchDir + "/" + dirIds[i];
                                    final String localPath = savePath + "/" + dirIds[i];
                                    // Each entry whose local file exists and is non-empty costs
                                    // one stamp request to the server before the batch transfer
                                    // starts.
                                    if(!isSameFile(downloadFileServiceURL,fileService,remoteName,localPath,timeout)){
                                        downloadArray.add(dirIds[i]);
                                    }
                                }
                                boolean success;
                                // When every entry matches, or dirs is an empty array, no batch
                                // request is made and the call reports success.
                                if(downloadArray.size()>0){
                                    final File rootPath = fa.getFile(savePath);
                                    String[] downDirs = downloadArray.toArray(new String[]{});
                                    success = HttpRequester.batchDownload(downloadFileServiceURL, fileService, batchDir,downDirs, rootPath, true, timeout);

                                } else {
                                    success = true;
                                }
                                JSONObject jobj;
                                if (success) {
                                    jobj = JsonResult.wrap(ICallback.SUCCESS, "success", success);
                                    callback(Status.SUCCESS, jobj);
                                } else {
                                    jobj = JsonResult.wrap(ICallback.ERROR, "fail", success);
                                    callback(Status.ERROR, jobj);
                                }
                                
                            } catch (Exception e) {
                                String err = e.getMessage();
                                logger.error(err, e);
                                JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err, false);
                                callback(Status.ERROR, jobj);
                            } finally {
                                if(loadingSwitch.isOn()){
                                    LoadingDialog.close();
                                }
                            }
                    }
                };
                thread.start();
                return new JSONObject().toString();
            }
            try {
                JSONArray ja = JsonHelper.parserArray(dirs);
                final int size = ja.length();
                final String[] dirIds = new String[size];
                ja.length();
                for (int i = 0; i < size; i++) {
                    dirIds[i] = ja.getString(i);
                }
                List<String> downloadArray = new ArrayList<String>();
                for(int i=0;i<dirIds.length;i++){
                    final String remoteName = batchDir + "/" + dirIds[i];
                    final String localPath = savePath + "/" + dirIds[i];
                    if(!isSameFile(downloadFileServiceURL,fileService,remoteName,localPath,timeout)){
                        downloadArray.add(dirIds[i]);
                    }
                }
                boolean success;
                if(downloadArray.size()>0){
                    final File rootPath = fa.getFile(savePath);
                    String[] downDirs = downloadArray.toArray(new String[]{});
                    success = HttpRequester.batchDownload(downloadFileServiceURL, fileService, batchDir,downDirs, rootPath, true, timeout);

                } else {
                    success = true;
                }
                // The synchronous path returns empty data, while the async path reports the
                // boolean success as data.
                return success?JsonResult.wrap(ICallback.SUCCESS, "success","").toString():JsonResult.wrap(ICallback.ERROR, "fail","").toString();
            } finally {
                if(loadingSwitch.isOn()){
                    LoadingDialog.close();
                }
            }
        } catch (Exception e) {
            String err = e.getMessage();
            logger.error(err, e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, err,false);
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        }
    }

    /**
     * Sends a general HTTP request and rewraps the response's code, message and data fields into
     * the result. With processData true (the default) data is parsed into a map; with false the
     * raw string is sent. recorderModel logs the request and the response to Recorder, and id
     * defaults to "unknown".
     */
    @JavascriptInterface
    public String request(final String url, final String contentType, String data, final String headers, final String options){
        final boolean isCallback = this.isAsync();
        final Switcher loadingSwitch = new Switcher();
        try {
            final JSONObject option = JsonHelper.parser(options);
            final String encoding = JsonHelper.getValue(option,"encoding", "UTF-8");
            final int timeout = JsonHelper.getValueAsInt(option,"timeout",-1);
            final boolean processData = JsonHelper.getValueAsBoolean(option,"processData",true);
            // Unlike the other methods, cover defaults to true here, so the dialog opens unless
            // the options turn it off.
            final boolean cover = JsonHelper.getValueAsBoolean(option, "cover", true);
            final boolean recorderModel = JsonHelper.getValueAsBoolean(option,"recorderModel",false);
            if (cover) {
                loadingSwitch.on();
                LoadingDialog.open();
            }
            final String id = JsonHelper.getValue(option,"id", "unknown");
            // Holds either a Map or the raw String, depending on processData, and is passed to
            // HttpRequester.request together with that flag.
            final Object request;
            if(processData){
                request = JsonHelper.toMap(data);
            } else {
                request = data;
            }
            if(recorderModel){
                Recorder.getInstance().log(contentType,"request",request);
            }
            // Headers are parsed after the dialog may already be open; a failure here is handled
            // by the outer catch, which closes the dialog itself.
            Map headerMap = JsonHelper.toMap(headers);
            if (!isCallback) {
                // 不是回调
                try {
                    JSONObject body = HttpRequester.request(url, id, contentType, headerMap, request, encoding, timeout, processData);
                    // A response without a code field becomes code 0, and missing message and data
                    // become empty strings.
                    int code = JsonHelper.getValueAsInt(body, "code", 0);
                    final String message = JsonHelper.getValue(body, "message", "");
                    final String responseData = JsonHelper.getValue(body, "data", "");
                    JSONObject jobj = JsonResult.wrap(code, message, responseData);
                    if(recorderModel){
                        Recorder.getInstance().log(contentType,"response",jobj);
                    }
                    return jobj.toString();
                } finally {
                    // 取消等待框
                    if(loadingSwitch.isOn()){
                        LoadingDialog.close();
                    }
                }
            }
            // The async path reports through success or error instead of callback, choosing by
            // whether the response code equals ICallback.SUCCESS.
            Thread task = new Thread() {
                @Override
                public void run() {
                        try {
                            JSONObject body = HttpRequester.request(url, id, contentType, headerMap, request, encoding, timeout, processData);
                            final int code = JsonHelper.getValueAsInt(body, "code", 0);
                            final String message = JsonHelper.getValue(body, "message", "");
                            // This local data shadows the method parameter and holds the
                            // response's data field.
                            final String data = JsonHelper.getValue(body, "data", "");
                            final JSONObject jobj = JsonResult.wrap(code, message, data);
                            if(recorderModel){
                                Recorder.getInstance().log(contentType,"response",jobj);
                            }
                            if (code == ICallback.SUCCESS) {
                                success(jobj);
                            } else {
                                error(jobj);
                            }
                        } catch (Exception e) {
                            final String errMsg = e.getMessage();
                            logger.error(e.getMessage(), e);
                            // 抛出错误信息
                            JSONObject jobj = JsonResult.wrap(ICallback.ERROR, errMsg, "");
                            error(jobj);
                        } finally {
                            // 取消等待框
                            if (loadingSwitch.isOn()) {
                                LoadingDialog.close();
                            }
                        }
                }
            };
            task.start();
            return new JSONObject().toString();
        } catch (Exception e){
            // 取消等待框
            if(loadingSwitch.isOn()){
                LoadingDialog.close();
            }
            String err =e.getMessage();
            logger.error(err,e);
            JSONObject jobj = JsonResult.wrap(ICallback.ERROR,err,"");
            if (isCallback){
                callback(Status.ERROR, jobj);
                return new JSONObject().toString();
            }
            return jobj.toString();
        }
    }
    /**
     * Starts a MsgServiceTask polling host for key at the given interval and forwards each message
     * to JavaScript through process with code 3, the message name and its data. The new task is
     * put into the map before the old one is cancelled, so the key always maps to a task, and the
     * new task is started last.
     */
    @JavascriptInterface
    public void registerMessageService(final String host,final String key,int interval){
        MsgServiceTask task = new MsgServiceTask(host,key,interval) {
            @Override
            protected void doInBackground(String name, JSONObject data) {
                JSONObject jobj = JsonResult.wrap(3, name, data);
                HttpClient.this.process(jobj);
            }
        };
        MsgServiceTask old = msgServiceTaskMap.put(key,task);
        if (old!=null) {
            old.cancel();
        }
        task.start();
    }
    @JavascriptInterface
    public void unRegisterMessageService(final String key){
        // Shows the dialog while the task is removed and cancelled; the finally block closes it on
        // every path, including the early return for an unknown key.
        LoadingDialog.open();
        try {
            MsgServiceTask task = msgServiceTaskMap.remove(key);
            if (task==null) {
                return;
            }
            task.cancel();
        } finally {
            LoadingDialog.close();
        }
    }
    @JavascriptInterface
    public String getMessageServiceId(final String key){
        // An unknown key yields an empty string rather than null.
        MsgServiceTask task = msgServiceTaskMap.get(key);
        if (task==null) {
            return "";
        }
        return task.getMsgServiceId();
    }

    /**
     * Returns true only when the local file exists, is non-empty and its MD5 equals the server
     * stamp ignoring case; false means the entry must be downloaded. A missing or empty local file
     * returns false without any server request, and errors from the stamp request propagate to the
     * caller.
     */
    private boolean isSameFile(final String downloadFileServiceURL ,final String fileService,final String fileName,final String path,final int timeout)throws Exception{
        FileAccessor fa = FileAccessor.getInstance();
        final File file = fa.getFile(path);
        if (file.isFile() && file.length() > 0) {
            // 获得服务器端文件指纹
            String serverFileStamp = HttpRequester.getRemoteFileStamp(downloadFileServiceURL, fileService, fileName, timeout);
            // 获得本地文件指纹和服务器指纹对比
            InputStream in = fa.openInputStream(file);
            String fileStamp;
            try {
                // 计算文件指纹
                fileStamp = MD5Util.digestMD5(in);
            } finally {
                // 关闭输入流
                in.close();
            }
            // A null local digest or a null server stamp both make the comparison fail, so the
            // entry is treated as changed.
            if (fileStamp != null && fileStamp.equalsIgnoreCase(serverFileStamp)) {
                return true;
            }
        }
        return false;
    }


}

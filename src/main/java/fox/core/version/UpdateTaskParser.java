/*
 * Turns a ';'-separated update-task string into IUpdateTask objects, one per piece, picking the
 * parser by the piece's brackets: '[...]' is read by position, '{...}' as key:value pairs, and
 * anything else as an H5 package name joined to the remote and local roots. The static block reads
 * the unit size, unit count and large-file threshold from the "version" config section, and the
 * two H5 roots from the main activity's resources, the first time the class is used. The name
 * form, the JSON form and the short array forms start each task from those three config values.
 * getLocalPath builds a per-version directory under the same local root.
 */
package fox.core.version;

import android.content.res.Resources;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;
import fox.ninetales.engine.FXAppType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  版本更新任务解析工具，支持H5码包的快捷解析，以及自定义更新任务解析
 */
public class UpdateTaskParser {

    private static Logger logger = LoggerFactory.getLogger(UpdateTaskParser.class);
    //每次下载数据的大小
    private static long downloadUnitSize = 3145728;
    //下载单元数量
    private static int downloadUnitCount = 50;
    //大文件阈值，默认为5M
    private static long largeFileSize = 5242880;
    //默认的H5码包远端获取路径
    private static String h5RemotePath;
    //默认的H5码包本地保存路径
    private static String h5LocalPath;

    static{
        // Runs once when the class is first used. Each config read falls back to the same number
        // as its field initializer, so a missing key keeps the default: 3145728 = 3 × 1048576
        // bytes per unit, 50 units, and 5242880 = 5 × 1048576 bytes as the large-file threshold.
        ConfigPreference config = ConfigPreference.getInstance();

        downloadUnitSize = config.getLong("version", "downloadUnitSize", 3145728L);
        downloadUnitCount = config.getInt("version", "downloadUnitCount", 50);
        largeFileSize = config.getLong("version", "largeFileSize", 5242880L);

        // FXPlatform's main activity must already exist when the class loads. After this the two
        // H5 roots stay fixed for the life of the process.
        Resources resources = FXPlatform.getInstance().getMainActivity().getResources();
        h5RemotePath = resources.getString(R.string.fox_core_version_h5_remote);
        h5LocalPath = resources.getString(R.string.fox_core_version_h5_local);
    }

    /**
     * Creates the task through its public no-argument constructor. Any reflective failure is
     * logged and yields null, which makes the first setter call in the JSON and array parsers
     * throw, and their catch then returns null.
     */
    private static IUpdateTask newUpdateTask(Class<? extends IUpdateTask> updateTaskClass){
        try {
            return updateTaskClass.newInstance();
        }catch (Exception e){
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    public static List<IUpdateTask> parseUpdateTask(String data, Class<? extends IUpdateTask> updateTaskClass){

        List<IUpdateTask> taskList = null;

        if(data != null && data.length() != 0){
            data= data.trim();
            String[] taskStrs = StringUtil.split(data, ";");
            if(taskStrs.length == 0){
                return null;
            }else{
                IUpdateTask mTask;
                String taskStr;
                taskList = new ArrayList<IUpdateTask>();

                for(int i=0; i<taskStrs.length; i++){
                    taskStr = taskStrs[i];
                    int size = taskStr.length();
                    // The outer brackets are cut off, so the inner parser sees only the
                    // comma-separated fields.
                    if( taskStr.charAt(0) == '[' &&  taskStr.charAt(size-1) == ']'){
                        mTask = parseTaskForArray(taskStr.substring(1, size-1), updateTaskClass);
                        if(mTask != null) {
                            taskList.add(mTask);
                        }
                    }else if(taskStr.charAt(0) == '{' &&  taskStr.charAt(size-1) == '}'){
                        mTask = parseTaskForJson(taskStr.substring(1, size-1), updateTaskClass);
                        if(mTask != null) {
                            taskList.add(mTask);
                        }
                    }else{
                        //默认的更新 H5码包
                        mTask = parseTaskForName(taskStr, FXAppType.H5_APP);
                        if(mTask != null) {
                            taskList.add(mTask);
                        }
                    }
                }
            }
        }
        return taskList;
    }

    /**
     * Parses 'key:value' pairs separated by ',', each split at its first ':' so that a value may
     * hold more (savePath:local://h5_local/demo). Config defaults are set first so the three unit
     * keys can override them. The first five keys match in any case, the last three only exactly.
     * A pair without ':' or a non-numeric number throws, and the whole task is dropped as null. An
     * unknown key only logs a warning.
     */
    private static IUpdateTask parseTaskForJson(String jsonStr, Class<? extends IUpdateTask> updateTaskClass) {

        FileAccessor fileAccess = FileAccessor.getInstance();

        String[] keyValueArray;
        IUpdateTask mTask;
        String[] strArray = StringUtil.split(jsonStr, "," );

        try {

            mTask = newUpdateTask(updateTaskClass);

            mTask.setDownloadUnitCount(downloadUnitCount);
            mTask.setDownloadUnitSize(downloadUnitSize);
            mTask.setLargeFileSize(largeFileSize);

            for(int i=0; i<strArray.length; i++){
                keyValueArray = strArray[i].split(":", 2);
                String key = keyValueArray[0];
                String value = keyValueArray[1];
                if("requestPath".equalsIgnoreCase(key)){
                    mTask.setRequestPath(value);
                }else if("savePath".equalsIgnoreCase(key)){
                    mTask.setSaveFile(fileAccess.getFile(value));
                }else if("updatedRestart".equalsIgnoreCase(key)) {
                    mTask.setUpdatedRestart("true".equalsIgnoreCase(value) ? true : false);
                }else if("necessary".equalsIgnoreCase(key)) {
                    mTask.setNecessary("true".equalsIgnoreCase(value) ? true : false);
                }else if("timeout".equalsIgnoreCase(key)) {
                    mTask.setTimeout(Integer.parseInt(value));
                }else if("downloadUnitCount".equals(key)){
                    mTask.setDownloadUnitCount(Integer.parseInt(value));
                }else if("downloadUnitSize".equals(key)){
                    mTask.setDownloadUnitSize(Long.parseLong(value));
                }else if("largeFileSize".equals(key)){
                    mTask.setLargeFileSize(Long.parseLong(value));
                }else{
                    logger.warn("更新任务解析错误，未知属性 attr:"+key);
                }
            }
        }catch (Exception e){
            logger.error(e.getMessage(), e);
            return null;
        }

        return mTask;
    }

    //以数组的方式解析更新任务
    private static IUpdateTask parseTaskForArray(String data, Class<? extends IUpdateTask> updateTaskClass) {

        FileAccessor fileAccess = FileAccessor.getInstance();

        IUpdateTask mTask;
        // The field count picks the layout. Two fields are requestPath,savePath, and three add
        // updatedRestart. Any other count is read as eight fields: requestPath, savePath,
        // updatedRestart, necessary, timeout, downloadUnitCount, downloadUnitSize, largeFileSize.
        // One field, or four to seven, indexes past the array, and the catch returns null. Fields
        // after the eighth are ignored.
        String[] strArray = StringUtil.split(data, "," );

        try {
            mTask = newUpdateTask(updateTaskClass);

            if(strArray.length == 2){
                String requestPath = strArray[0];
                File saveFile = fileAccess.getFile(strArray[1]);
                mTask.setRequestPath(requestPath);
                mTask.setSaveFile(saveFile);

                mTask.setDownloadUnitCount(downloadUnitCount);
                mTask.setDownloadUnitSize(downloadUnitSize);
                mTask.setLargeFileSize(largeFileSize);
            }else if(strArray.length == 3){
                String requestPath = strArray[0];
                File saveFile = fileAccess.getFile(strArray[1]);
                // Only a case-insensitive "true" sets the flag; any other text, such as "yes" or
                // "1", means false.
                boolean updatedRestart = "true".equalsIgnoreCase(strArray[2]) ? true : false;

                mTask.setRequestPath(requestPath);
                mTask.setSaveFile(saveFile);
                mTask.setUpdatedRestart(updatedRestart);

                mTask.setDownloadUnitCount(downloadUnitCount);
                mTask.setDownloadUnitSize(downloadUnitSize);
                mTask.setLargeFileSize(largeFileSize);
            }else{
                String requestPath = strArray[0];
                File saveFile = fileAccess.getFile(strArray[1]);
                boolean updatedRestart = "true".equalsIgnoreCase(strArray[2]) ? true : false;
                boolean necessary = "true".equalsIgnoreCase(strArray[3]) ? true : false;
                int timeout = Integer.parseInt(strArray[4]);

                // These locals shadow the static config values, so the eight-field form takes all
                // three unit settings from the string itself.
                int downloadUnitCount = Integer.parseInt(strArray[5]);
                long downloadUnitSize = Long.parseLong(strArray[6]);
                long largeFileSize = Long.parseLong(strArray[7]);

                mTask.setRequestPath(requestPath);
                mTask.setSaveFile(saveFile);
                mTask.setUpdatedRestart(updatedRestart);
                mTask.setTimeout(timeout);
                mTask.setNecessary(necessary);

                mTask.setDownloadUnitCount(downloadUnitCount);
                mTask.setDownloadUnitSize(downloadUnitSize);
                mTask.setLargeFileSize(largeFileSize);
            }
        }catch (Exception e){
            logger.error(e.getMessage(), e);
            return null;
        }

        return mTask;
    }

    /**
     * Builds an UpdateTask with the config unit values, necessary and updatedRestart false, and a
     * timeout of -1. For H5_APP the name is added under both roots: name "demo" requests "<remote
     * root>/demo" and saves to the file FileAccessor gives for "<local root>/demo". For other
     * types the request path and the save file are left unset.
     */
    public static IUpdateTask parseTaskForName(String name, FXAppType appType){

        FileAccessor fileAccess = FileAccessor.getInstance();
        IUpdateTask mTask = newUpdateTask(UpdateTask.class);
        mTask.setDownloadUnitCount(downloadUnitCount);
        mTask.setDownloadUnitSize(downloadUnitSize);
        mTask.setLargeFileSize(largeFileSize);
        mTask.setNecessary(false);
        mTask.setTimeout(-1);
        mTask.setUpdatedRestart(false);

        if (FXAppType.H5_APP.equals(appType)) {
            String requestPath = h5RemotePath + "/" + name;
            String savePath = h5LocalPath + "/" + name;
            mTask.setRequestPath(requestPath);
            mTask.setSaveFile(fileAccess.getFile(savePath));
        }
        return mTask;
    }

    /**
     * Joins the local H5 root, the app name and the version with '/', so ("demo", "1.0") gives
     * "<local root>/demo/1.0". For any type other than H5_APP it returns an empty string.
     */
    public static String getLocalPath(FXAppType appType, String appName, String version){

        StringBuilder buffer = new StringBuilder();

        if (FXAppType.H5_APP.equals(appType)) {
            buffer.append(h5LocalPath);
            buffer.append("/");
            buffer.append(appName);
            buffer.append("/");
            buffer.append(version);
        }

        return buffer.toString();
    }

    public static enum UpdateTaskType {
        H5_App
    }

}

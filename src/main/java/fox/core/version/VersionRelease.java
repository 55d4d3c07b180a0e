/*
 * Unpacks a bundled archive from the assets "version" folder into FileAccessor's default root, and
 * records the app's versionCode-versionName mark in the "fox.core.version" preferences under key
 * "version". isVersionModified compares that stored mark with the installed package's mark.
 * release picks the archive and clears the root. It then copies the archive into the local cache,
 * extracts it with GZIPUtil and deletes the copy. The new mark is stored only after all of that
 * succeeds.
 */
package fox.core.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 初始版本解析器
 * 解决少量文件的初始解裝需求
 *
 */
public class VersionRelease {

    private static Logger logger = LoggerFactory.getLogger(VersionRelease.class);

    /**
     * Eagerly built singleton; the private constructor leaves getInstance as the only access
     * point.
     */
    private static VersionRelease instance = new VersionRelease();
    public static VersionRelease getInstance(){ return instance;}
    private VersionRelease(){}

    public boolean isVersionModified(Context context){
        try {
            String appVersionMark = getAppVersionMark(context);
            // With nothing stored the default is an empty string. If the package lookup also
            // failed, getAppVersionMark returns an empty string too, and this reports not
            // modified.
            String currentVersionMark = context.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE).getString("version","");
            return !appVersionMark.equals(currentVersionMark);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        // Any exception makes the caller treat the version as changed.
        return true;
    }

    /**
     * 主解装方法
     * 需要传入context 初始化中.
     *
     * 本实例的泛用规则:
     * 1. assets:version目录下查找文件
     * 2. 文件名根据规则提取:
     *      首先查找以包名开头的文件名,取其中长度最短的.
     *      如果没有查找到与包名相符的,则取用最后一个以version开头的.
     *
     * 3. 清空默认根目录(如果原先存在文件)
     * 4. 解压安装到默认根目录
     *
     * @return 是否完成解装
     */
    public boolean release(Context context){
        try {
            //assets读取
            Resources resources = context.getResources();
            AssetManager assetManager = resources.getAssets();
            String[] names = resources.getAssets().list("version");
            if(names == null || names.length == 0) {
                return false;
            }
            //查找文件
            String packageName = context.getPackageName();
            // Picks the shortest name that starts with the package name; strict less-than keeps
            // the earliest on ties. Example: for package "a.b", names "a.b.tar" (7) and
            // "a.b-full.tar" (12) give "a.b.tar".
            int releaseFileIndex = -1;
            int lengthLimit = Integer.MAX_VALUE;
            for(int i=0;i<names.length;i++){
                if(names[i].startsWith(packageName)){
                    int len = names[i].length();
                    if(len < lengthLimit){
                        releaseFileIndex = i;
                        lengthLimit = len;
                    }
                }
            }
            // Fallback: the index is overwritten on each match, so the last name starting with
            // "version" wins.
            if(releaseFileIndex == -1){
                for(int i=0;i<names.length;i++){
                    if(names[i].startsWith("version")){
                        releaseFileIndex = i;
                    }
                }
            }

            if(releaseFileIndex != -1){
                //文件系统相关
                FileAccessor fileSystem = FileAccessor.getInstance();
                String rootpath = fileSystem.getDefaultRoot();
                String cachePath = fileSystem.getLocalCacheRoot();
                File rootFile = new File(rootpath);
                File cacheFile = new File(cachePath);
                //清空已有内容
                File[] oldFiles = rootFile.listFiles();
                // listFiles returns null when the root is missing or not a directory, so nothing
                // is deleted then.
                if(oldFiles != null && oldFiles.length > 0){
                    for(int i=0;i<oldFiles.length;i++) fileSystem.deleteFile(oldFiles[i]);
                }
                String tarFileName = names[releaseFileIndex];
                //copy 出cache的tar文件
                String log = "解压初始版本文件:"+ tarFileName;
                logger.info(log);

                String assetPath = "version/" + tarFileName;
                // The asset is copied into the cache directory under its own name before
                // extraction.
                File tarFile = new File(cacheFile,tarFileName);
                copy(assetPath,tarFile,assetManager);
                //解压
                try {
                    // GBK is tried first for entry names; any exception triggers one UTF-8 retry.
                    // A second failure reaches the outer catch, so release returns false, leaves
                    // the cached copy and writes no mark.
                    GZIPUtil.unzipFile(tarFile,rootFile,"GBK");
                } catch (Exception e) {
                    GZIPUtil.unzipFile(tarFile,rootFile,"UTF-8");
                }
                //删除tar文件
                fileSystem.deleteFile(tarFile);
                //版本数写入SP
                setAppVersionMark(context,getAppVersionMark(context));
                return true;
            }

        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        // Reached when no name matches either rule or when any step throws.
        return false;
    }

    public void setAppVersionMark(Context context, String version){
        SharedPreferences pf = context.getSharedPreferences("fox.core.version",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString("version",version);
        // apply writes asynchronously without reporting failure.
        editor.apply();
    }
    public String getAppVersionMark(Context context){
        String version = "";
        PackageManager packageManager = null;
        try {
            packageManager = context.getPackageManager();
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(),0);
            // Example: versionCode 12 and versionName "1.2.0" give "12-1.2.0". On failure the
            // empty string is returned.
            version = pi.versionCode + "-" + pi.versionName;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return version;
    }

    private boolean copy(String assetPath,File targetFile,AssetManager asset) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        File parentFile = targetFile.getParentFile();
        // Creates the cache directory if it does not exist, so the FileOutputStream can open.
        if(!parentFile.isDirectory()) parentFile.mkdirs();
        try {
            in = new BufferedInputStream(asset.open(assetPath));
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } finally {
            // Close failures are ignored, so a copy error surfaces only from open, read or write.
            if(in != null) try { in.close(); } catch (Exception e) {}
            if(out != null) try { out.close(); } catch (Exception e) {}
        }
    }
}

/*
 * Serves CDN addresses that start with the configured alias, using an in-memory cache first, then
 * a local file whose MD5 matches the remote stamp, and otherwise a fresh download that overwrites
 * that file. The single instance reads its settings from ConfigPreference and the main activity's
 * resources when the class is first loaded. openURL turns the address into a cache path and from
 * it the local and remote config-relative paths; callers are expected to check match first, since
 * parserCachePath cuts off the alias length without checking.
 */
package fox.core.cdn;

import android.content.res.Resources;

import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.MD5Util;
import fox.core.version.VersionAddress;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDN 资源加载服务
 * <p>
 */
public class CDNService {
    private Logger logger = LoggerFactory.getLogger(CDNService.class);
    /**
     * Keyed by the full address; once filled, an entry is served without any network call until
     * clear runs.
     */
    private Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private String alias; // cdn别名

    private String cachePath; // cdn 文件的缓存路径

    private String url;// 请求外网URL
    private String cndLocalPath; // cnd 配置文件的相对本地路径
    private String cndRemotePath; // cnd 配置文件的相对远程路径
    private static String FILE_SERVICE = "publicity/fileService"; // 远程文件服务
    private int timeout; // 请求服务器超时
    private static CDNService instance = new CDNService();

    private CDNService() {
        ConfigPreference preferences = ConfigPreference.getInstance();
        this.alias = preferences.getString("CDN", "alias", "https://cdn.jsdelivr.net");
        this.cachePath = preferences.getString("CDN", "cache", "workspace/cdn");
        this.url = preferences.getString("CDN", "url", "");
        // A missing timeout setting yields -1, which is passed as is to every HttpRequester call.
        this.timeout = preferences.getInt("CDN", "timeout", -1);

        Resources resources = FXPlatform.getInstance().getMainActivity().getResources();
        this.cndRemotePath = resources.getString(R.string.fox_core_version_cnd_remote);
        this.cndLocalPath = resources.getString(R.string.fox_core_version_cnd_local);

        cachePath = FileAccessor.getInstance().formatPath(cachePath);
    }

    public static CDNService getInstance() {
        return instance;
    }

    /*
     * 是否支持 cdn
     */
    public boolean match(String address) {
        return address.startsWith(alias);
    }

    /*
     * 解析出cdn 缓存路径
     */
    private String parserCachePath(String address) {
        // Drops the alias the address starts with (match), leaving the path below it.
        String subAddress = address.substring(alias.length(), address.length());
        subAddress = FileAccessor.getInstance().formatPath(subAddress);
        // For example, with the default cache setting the result is the formatted workspace/cdn, a
        // slash, then the formatted rest of the address.
        return cachePath + "/" + subAddress;
    }

    private String getLocalCNDPath(String cachePath) {
        return cndLocalPath + "/" + cachePath;
    }

    private String getRemoteCNDPath(String cachePath) {
        return cndRemotePath + "/" + cachePath;
    }

    /**
     * 模拟URL请求
     *
     * @param address
     * @return
     * @throws Exception
     */
    public InputStream openURL(String address) throws Exception {
        byte[] bs = cache.get(address);
        if (bs != null) {
            return new ByteArrayInputStream(bs);
        }

        String cachePath = parserCachePath(address);
        String remoteCNDPath = getRemoteCNDPath(cachePath);
        String localCNDPath = getLocalCNDPath(cachePath);

        // Without a configured url, the stamp request and the download use VersionAddress.
        String url = this.url;
        if (url == null || url.length() == 0) {
            url = VersionAddress.getInstance().checkAndGet();
        }

        // 读取远程的md5戳
        String remoteMD5 = HttpRequester.getRemoteFileStamp(url, FILE_SERVICE, remoteCNDPath, timeout);

        // 判断是否要重新下载
        FileAccessor fileAccessor = FileAccessor.getInstance();
        File file = fileAccessor.getFile(localCNDPath);
        if (file.isFile()) {
            byte[] contents = fileAccessor.getContentAsBytes(file);
            String localMD5 = MD5Util.digestMD5(contents);
            // Only a matching digest reuses the local file; a mismatch or no file falls through to
            // the download.
            if (remoteMD5.equals(localMD5)) {
                cache.put(address, contents);
                return new ByteArrayInputStream(contents);
            }
        }

        // 重新下载强制覆盖
        HttpRequester.download(url, FILE_SERVICE, remoteCNDPath, file, timeout, false);
        // The file is read back after download, so the cache and the returned stream hold what was
        // written to disk.
        byte[] contents = fileAccessor.getContentAsBytes(file);
        cache.put(address, contents);
        return new ByteArrayInputStream(contents);
    }

    /**
     * 清空缓存
     */
    public void clear() {
        cache.clear();
    }
}

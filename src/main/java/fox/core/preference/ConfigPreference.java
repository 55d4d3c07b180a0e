/*
 * Keeps a two-level section/key configuration read from two files named by string resources: a
 * base file and a custom file whose entries override the base. Both files are parsed lazily, under
 * the write lock, on the first get, put or flush; lookups then run under the read lock and search
 * the custom map before the base map. Typed getters convert the raw value with ObjectConvert and
 * rethrow any failure unchecked. Writes go only to the custom map and reach disk only when flush
 * rewrites the custom file; this class never writes the base file. reset marks the data stale, so
 * the next access reloads both files and drops custom values that were not flushed.
 */
package fox.core.preference;

import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXPlatform;
import fox.ninetales.prototype.ObjectConvert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件读写封装类
 * 配置文件在首次访问时才加载
 */
public class ConfigPreference {
    private static Logger logger = LoggerFactory.getLogger(ConfigPreference.class);

    /**
     * Created on the first getInstance call, whose constructor reads resources from the platform's
     * main activity, so that call must come after the main activity is available.
     */
    private static ConfigPreference instance;

    /**
     * Guards both maps and the initialized flag. It is reentrant, so a thread holding the write
     * lock can take it again.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private String encoding;

    /**
     * Maps section name to key/value map. LinkedHashMap keeps insertion order, so flush writes
     * sections and keys in the order they were loaded or first put.
     */
    private Map<String, Map<String, Object>> configProperties = new LinkedHashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> customConfigProperties = new LinkedHashMap<String, Map<String, Object>>();


    private String configFile;

    private String customConfigFile;

    /**
     * Set only after both files are loaded. An exception escaping the load leaves it false, so the
     * next access tries again.
     */
    private boolean initialized = false;

    private ConfigPreference(){
        Resources resources = FXPlatform.getInstance().getMainActivity().getResources();
        this.encoding = "UTF-8";
        // Both file names come from string resources and are turned into files by FileAccessor
        // when loaded or saved.
        this.configFile = resources.getString(R.string.fox_core_configuration_file);
        this.customConfigFile = resources.getString(R.string.fox_core_configuration_custom_file);
    }

    public static synchronized ConfigPreference getInstance(){
        if(instance==null){
            instance = new ConfigPreference();
        }

        return instance;
    }

    /**
     * Takes the write lock itself. Because the lock is reentrant, put, which already holds it, can
     * call this safely.
     */
    private void init(){
        if(initialized){
            return;
        }
        FileAccessor fa = FileAccessor.getInstance();
        lock.writeLock().lock();
        try{
            File file = fa.getFile(this.configFile);
            // Each map is cleared before loading, so a reload after reset keeps no entries that
            // have since left the file.
            this.configProperties.clear();
            this.loadConfigFile(file,this.configProperties);

            file = fa.getFile(customConfigFile);
            this.customConfigProperties.clear();
            this.loadConfigFile(file, this.customConfigProperties);

            this.initialized = true;
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }finally{
            lock.writeLock().unlock();
        }
    }

    /**
     * Only clears the flag. The data is reloaded on the next get, put or flush, and unflushed puts
     * are lost then.
     */
    public void reset(){
        this.initialized = false;
    }

    /**
     * 加载配置文件
     */
    private void loadConfigFile(File file,Map<String, Map<String, Object>> configProperties){
        long time1 = System.currentTimeMillis();

        InputStream is = null;
        logger.debug("开始加载配置文件[{}]",file.getName());
        FileAccessor.getInstance();
        try {
            // A missing file is only warned about and leaves its map empty. Every value loaded
            // here is a trimmed String.
            if(file.exists()){
                is = new FileInputStream(file);
            }else{
                logger.warn("配置文件[{}]不存在",file.getName());
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,this.encoding));

            String line = null;
            while((line=reader.readLine())!=null){
                line = line.trim();
                // Blank lines and lines starting with '#' are treated as comments.
                if(line.length()==0||line.charAt(0)=='#'){
                    continue;
                }
                // Splits on the first '=' and then on the first '/'. For example, "a/b/c=x=y" gives
                // section "a", key "b/c" and value "x=y". Lines without '/' before that '=' are
                // dropped.
                int iof = line.indexOf("=");
                if(iof!=-1){
                    String section_key = line.substring(0,iof).trim();
                    String value = line.substring(iof+1).trim();
                    iof = section_key.indexOf("/");
                    if(iof==-1){
                        continue;
                    }
                    String section = section_key.substring(0,iof).trim();
                    String key = section_key.substring(iof+1).trim();
                    value = value.trim();
                    // A later line with the same section and key overwrites the earlier value.
                    Map<String, Object> pro = configProperties.get(section);
                    if(pro==null){
                        pro = new LinkedHashMap<String,Object>();
                        configProperties.put(section, pro);
                    }
                    pro.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.error("解析配置文件[{}]错误",file.getName(),e);
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
        long time2 = System.currentTimeMillis();
        logger.debug("完成加载配置文件[{}],耗时{}毫秒",file.getName(),(time2-time1));
    }


    /**
     * 保存配置文件
     */
    private void saveConfigFile(File file,Map<String, Map<String, Object>> configProperties){
        long time1 = System.currentTimeMillis();

        logger.debug("开始保存配置文件[{}]",file.getName());
        if(configProperties==null){
            logger.warn("配置数据为空");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for(String section:configProperties.keySet()){
            Map<String, Object> pro = configProperties.get(section);
            // A value that ObjectConvert cannot turn into text is skipped with a warning; the
            // other entries are still written.
            for(String key:pro.keySet()){
                Object value = pro.get(key);
                try {
                    String text = ObjectConvert.objectToStr(value);
                    // Written as "section/key = text" with CRLF endings, which loadConfigFile
                    // reads back because it trims both sides of the first '='. Example: section
                    // "web", key "mainApp" and value "home" give "web/mainApp = home".
                    sb.append(section).append("/").append(key).append(" = ").append(text).append("\r\n");
                } catch (Exception e) {
                    logger.warn(e.getMessage(),e);
                }
            }
        }

        OutputStream os = null;
        try {
            byte[] bytes = sb.toString().getBytes(this.encoding);
            // FileOutputStream truncates the file, so the custom file is replaced wholly by the
            // current map. Write errors are logged, not thrown.
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }finally{
            if(os!=null){
                try {
                    os.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
        long time2 = System.currentTimeMillis();
        logger.debug("完成保存配置文件[{}],耗时{}毫秒",file.getName(),(time2-time1));
    }


    /**
     * Stores the object as given, so a value put since the last load keeps its Java type, while a
     * value loaded from file is a String. The getters convert both.
     */
    protected void put(String section,String key,Object value){
        lock.writeLock().lock();
        try{
            this.init();
            Map<String, Object> map = this.customConfigProperties.get(section);
            if(map==null){
                map = new LinkedHashMap<String, Object>();
                this.customConfigProperties.put(section, map);
            }
            map.put(key, value);
        }finally{
            lock.writeLock().unlock();
        }
    }

    public void putBoolean(String section,String key,Boolean value){
        this.put(section, key, value);
    }

    public void putDouble(String section,String key,Double value){
        this.put(section, key, value);
    }

    public void putFloat(String section,String key,Float value){
        this.put(section, key, value);
    }

    public void putInt(String section,String key,Integer value){
        this.put(section, key, value);
    }

    public void putLong(String section,String key,Long value){
        this.put(section, key, value);
    }

    public void putString(String section,String key,String value){
        this.put(section, key, value);
    }

    protected Object get(String section,String key,Object defaultValue){
        // init needs the write lock, and a held read lock cannot be upgraded to it. So init runs
        // under the write lock first, and the lookup runs under the read lock afterwards.
        this.lock.writeLock().lock();
        try {
            init();
        } finally {
            this.lock.writeLock().unlock();
        }
        Object result = null;
        this.lock.readLock().lock();
        try{
            // Custom entries win: the base map is searched only when the custom map has no
            // non-null value for the key.
            Map<String, Object> map = this.customConfigProperties.get(section);
            if(map!=null){
                result = map.get(key);
            }

            if(result==null){
                map = this.configProperties.get(section);
                if(map!=null){
                    result = map.get(key);
                }
            }
        }finally{
            this.lock.readLock().unlock();
        }
        // The default is returned only when neither map holds a value for the key.
        return result==null?defaultValue:result;
    }


    /**
     * Each typed getter passes the raw or default value to ObjectConvert. A conversion error, such
     * as text "abc" read as an Integer, is rethrown as RuntimeException with the cause kept.
     */
    public Boolean getBoolean(String section,String key,Boolean defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (Boolean)ObjectConvert.convert(obj, Boolean.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    public Double getDouble(String section,String key,Double defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (Double)ObjectConvert.convert(obj, Double.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    public Float getFloat(String section,String key,Float defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (Float)ObjectConvert.convert(obj, Float.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    public Integer getInt(String section,String key,Integer defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (Integer)ObjectConvert.convert(obj, Integer.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    public Long getLong(String section,String key,Long defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (Long)ObjectConvert.convert(obj, Long.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    public String getString(String section,String key,String defaultValue){
        Object obj = this.get(section, key, defaultValue);
        try {
            return (String)ObjectConvert.convert(obj, String.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }


    /**
     * Writes only the custom map, so base entries never reach the custom file. Holding the read
     * lock keeps puts from changing the map while it is written.
     */
    public void flush(){
        this.lock.writeLock().lock();
        try {
            this.init();
        } finally {
            this.lock.writeLock().unlock();
        }
        FileAccessor fa = FileAccessor.getInstance();

        this.lock.readLock().lock();
        try {
            File file = fa.getFile(this.customConfigFile);
            //保存自定义配置
            this.saveConfigFile(file, this.customConfigProperties);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }finally{
            this.lock.readLock().unlock();
        }
    }
}

/*
 * Keeps the version-server address list and a shared cursor into it, and each method runs under
 * the instance lock. init reads the "version"/"address" config entry, splits it on ';' and
 * shuffles it when connectPolicy is "random" (the default). checkAndGet pings from the cursor
 * onward and leaves the cursor on the first address that answers, which get then returns. init has
 * to run before next or size, which read the list without a null check.
 */
package fox.core.version;

import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 版本服务地址管理
 * 可设置多个地址，如果连接不上，自动获取下一个地址
 */
public class VersionAddress {

    //单例
    static private VersionAddress instance = new VersionAddress();

    //该地址列表数组
    private List<String> addressList;
    //链接策略下地址索引,0,1,2..
    private int index;
    //测试链接超时设置
    private int timeout = 30 * 1000;

    private VersionAddress(){ };

    public static VersionAddress getInstance() {
        return instance;
    }

    public synchronized void init() {

        ConfigPreference config = ConfigPreference.getInstance();

        String addressStr = config.getString("version", "address", null);
        // A missing entry returns early and keeps whatever list and cursor an earlier init set.
        if(addressStr == null){
            return;
        }

        String[] hostnameArray = null;

        if(addressStr != null){
            hostnameArray = StringUtil.split(addressStr, ";");
        }

        String connectPolicy = config.getString("version", "connectPolicy", "random");

        List<String> addressList = new ArrayList<String>();

        for(int i=0; i<hostnameArray.length; i++){
            addressList.add(hostnameArray[i]);
        }

        // Any other policy keeps the configured order, so the first address listed is tried first.
        if("random".equalsIgnoreCase(connectPolicy)){
            Collections.shuffle(addressList);
        }

        this.addressList = addressList;

        //链接策略下地址索引,0,1,2..
        this.index = 0;
    }

    /**
     * 获取当前的地址
     */
    public synchronized String get(){
        if(addressList == null || addressList.size() == 0){
            return null;
        }else{
            return addressList.get(index);
        }
    }

    /**
     * 测试当前的地址是否可以链接
     */
    public synchronized String checkAndGet(){
        if(addressList == null || addressList.size() == 0){
            return null;
        }else{
            // Walks the ring once, starting at the cursor. With three addresses and index 1 it
            // tries 1, 2, then 0; if none answers, the cursor is back at 1 and null is returned.
            // Each ping may wait up to timeout (30 s), so a full miss can hold the lock for size ×
            // 30 s.
            int size = addressList.size();
            int startIndex = index;
            String address;
            while(true){
                address = addressList.get(index);
                if(HttpRequester.ping(address, timeout)){
                    return address;
                }else{
                    index = (index + 1) % size;
                    if(index == startIndex){
                        break;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 获取下一个地址
     */
    public synchronized int next() {
        // Wraps around to the start, so index 2 of 3 becomes 0.
        int size = addressList.size();
        index = (index + 1) % size;
        return index;
    }

    public synchronized int size(){
        return addressList.size();
    }
}

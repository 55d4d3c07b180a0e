/*
 * Polls a message service over HTTP on its own thread. Each pass posts a "get" form with the task
 * name and any current session id, hands every reply that is not a heartbeat to the subclass's
 * doInBackground, then sleeps for the interval unless the reply says more messages are waiting. An
 * "#info" reply stores the service id that getMsgServiceId returns. cancel clears the volatile
 * alive flag, which the loop checks before each poll, and then posts "disconnect".
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.util.JsonHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class MsgServiceTask extends Thread {
    private static Logger logger = LoggerFactory.getLogger(MsgServiceTask.class);
    private String url;
    private String name;
    private String id;
    private int interval;
    /**
     * Volatile so that a cancel on another thread is seen by the polling loop on its next check.
     */
    private volatile boolean alive = true;
    public MsgServiceTask(String host, String name, int interval) {
        this.url = getMessageURL(host);
        this.name = name;
        if (interval > 0) {
            this.interval = interval;
        } else {
            // Zero or negative intervals fall back to 10000 ms between polls.
            this.interval = 10000;//默认10秒一次
        }
        alive = true;
    }
    public String getMsgServiceId() {
        return this.id;
    }

    //获取获取消息的url
    private String getMessageURL(String host) {
        //移除host尾部的斜杠
        while(host.endsWith("/")) {
            host = host.substring(0,host.length()-1);
        }
        return host+"/services/webSocketAcceptor";
    }

    private JSONObject sendMessage(String type) {
        //设置http头部
        Map<String , String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String , Object> params = new HashMap<String,Object>();

        params.put("_$type", type);
        params.put("_$name", name);
        Session session = SessionManager.getInstance().get();
        // Without a session, neither the Fox-Session header nor the session id parameter is sent.
        if (session != null) {
            headers.put("Fox-Session", session.getId());
            params.put("_$sessionid", session.getId());
        }

        try {
            //http 请求
            HttpResponse res = HttpRequester.post(url, headers, params, "UTF-8", -1, true);
            // Non-200 statuses and any exception give null, which the loop treats as no message
            // and then sleeps.
            if(res.code == HttpURLConnection.HTTP_OK) {
                return JsonHelper.parser(res.getDataAsString());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);

        }
        return null;
    }

    @Override
    final public void run() {
        while (alive) {
            try {
                JSONObject json = this.sendMessage("get");
                if(json != null) {
                    String msgType = JsonHelper.getValue(json, "msgType", "");
                    if("#heart".equalsIgnoreCase(msgType)) {
                        //心跳不用处理
                    } else {
                        int remaining;
                        if("#info".equalsIgnoreCase(msgType)) {
                            //记录消息服务id
                            String content = JsonHelper.getValue(json, "content", "");
                            this.id = content;
                            // An "#info" reply never triggers an immediate re-poll, because
                            // remaining is forced to 0.
                            remaining = 0;
                        } else {
                            remaining = JsonHelper.getValueAsInt(json, "remaining", 0);
                        }
                        //回调处理方法
                        doInBackground(this.name,json);
                        // A positive remaining skips the sleep, e.g. "remaining": 3 makes the next
                        // "get" go out at once.
                        if(remaining > 0) {
                            //还有未收到的消息
                            continue;
                        }
                    }
                }
                Thread.sleep(this.interval);
            } catch (Exception e) {
                // Exceptions, including an interrupted sleep, are only logged, so the loop keeps
                // going while alive is true.
                logger.error(e.getMessage(),e);
            }
        }
    }

    protected  abstract void doInBackground(String name, JSONObject json);

    public void cancel() {
        this.alive = false;
        // The disconnect request is sent on the caller's thread, after alive is already false.
        this.sendMessage("disconnect");
    }
}

/*
 * Sends a reply back to whoever issued a request. The constructor captures the request's source,
 * destination and message id together with a dispatcher. Each report call wraps a result in a
 * response Message addressed to that source and hands it to the dispatcher.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Map;

public class ReportMonitor implements ProtocolConstants {


    private String source;

    private String destination;

    private String messageId;

    private MessageDispatcher messageDispatcher;


    /**
     * Only source and messageId feed report; destination is only returned by getDestination.
     */
    public ReportMonitor(String source, String destination, String messageId, MessageDispatcher messageDispatcher) {
        this.source = source;
        this.destination = destination;
        this.messageId = messageId;
        this.messageDispatcher = messageDispatcher;
    }

    public void report( Object result, ContentType contentType ) throws Exception{
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("msgT", MessageType.Response.value());
        headers.put("des", source);//显示地把目标设置成请求方
        headers.put("id", messageId);
        headers.put("cnT", contentType.value());
        // The status code is always the fixed string "100", whatever the result.
        headers.put("stC", "100");
        Message message = new Message(headers, result);

        //发回消息回报
        messageDispatcher.sendMessage(message);
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }


}

/*
 * Sends and receives messages for one named endpoint through a MessageDispatcher, and matches
 * incoming replies to the requests waiting for them. Outgoing messages get des, src, msgT and cnT
 * headers. When a reply is expected, an id from an incrementing counter is added and a
 * CallbackRecord is stored under that id in msgCallbackMap, guarded by callbackLock. The
 * dispatcher passes incoming messages to handleMessage, which sends requests and notifications to
 * registered IMessageService instances by service name, and sends responses to the stored callback
 * by id. syncSend uses the same map, pairing each callback with a Condition of callbackLock and
 * blocking until a response, report or failure arrives; handleException(String, Throwable) fails
 * every pending callback at once.
 */
package fox.core.comm.socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler implements ProtocolConstants {
  
  /**
   * Caps how many stack frames getStackTrace adds to an error reply; a trace of 40 frames
   * contributes only its first 15.
   */
  private static final int EXCEPTION_STACK_LEVEL = 15;
  
  /**
   * Written by getStackTrace between an exception's message and its stack frames in the body of
   * error replies.
   */
  public static final String SPLIT = "><";
  
  private static Logger logger = LoggerFactory.getLogger(MessageHandler.class);
  
  /**
   * Request and notify handlers keyed by service name, which is the third slash-separated segment
   * of a message's des header. Backed by ConcurrentHashMap, so it is read and written without
   * taking callbackLock.
   */
  private Map<String, IMessageService> messageServiceMap
      = new ConcurrentHashMap<String, IMessageService>();
  
  /**
   * Source of message ids. incrementAndGet makes the first id "1", and the count is kept per
   * handler instance.
   */
  private AtomicLong messageIdSeed = new AtomicLong(0);
  
  /**
   * Guards msgCallbackMap and owns every Condition that syncSend waits on, so a thread must hold
   * it to signal a waiter.
   */
  private Lock callbackLock = new ReentrantLock();
  
  /**
   * Pending replies keyed by message id. Final responses and errors remove their entry, while
   * report messages leave it in place.
   */
  private Map<String, CallbackRecord> msgCallbackMap = new HashMap<String, CallbackRecord>();
  
  private String name;
  
  private MessageDispatcher messageDispatcher;
  
  /**
   * The name becomes the last segment of the src header of every request this handler sends.
   */
  MessageHandler(String name, MessageDispatcher messageDispatcher) {
    this.name = name;
    this.messageDispatcher = messageDispatcher;
  }

  public String getName() {
    return name;
  }

  public MessageDispatcher getMessageDispatcher() {
    return messageDispatcher;
  }
  
  private String generateMessageId() {
    return String.valueOf(messageIdSeed.incrementAndGet());
  }
  
  /**
   * Only Notify goes unanswered; every other type, including Request and Redirect, is treated as
   * expecting a reply.
   */
  private boolean isNeedResponse(String msgType) {
    return !MessageType.Notify.value().equals(msgType);
  }
  
  /**
   * 异步消息发送
   * @param type 消息类别
   * @param address 消息目标地址
   * @param module 消息目标模块
   * @param service 消息目标服务
   * @param content 消息内容
   * @param contentType 消息内容格式
   * @throws Exception 消息发送异常
   */
  public void asyncSend(MessageType type, String address, String module, String service, Object content,
      ContentType contentType) throws Exception {
    asyncSend(type, address, module, service, content, contentType, null);
  }
  
  /**
   * 异步消息发送
   * @param type 消息类别
   * @param address 消息目标地址
   * @param module 消息目标模块
   * @param service 消息目标服务
   * @param content 消息内容
   * @param contentType 消息内容格式
   * @param callback 回调函数，用于接收消息返回
   * @throws Exception 消息发送异常
   */
  public void asyncSend(MessageType type, String address, String module,
      String service, Object content, ContentType contentType,
      IMessageCallback callback) throws Exception {
    
    // des is address/module/service, and the receiving handler takes the service from the segment
    // after the second slash. src is the local logical address followed by this handler's name.
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("des", address + '/' + module + '/' + service);
    headers.put("src", getLocalLogicalAddr() + '/' + getName());
    headers.put("msgT", type.value());
    headers.put("cnT", contentType.value());

    String messageIDCache = null;
    // An id and a callback entry are created only when a callback is given and the type expects a
    // reply. A Notify sent with a callback therefore carries no id, and its callback is never
    // invoked.
    if (callback != null && isNeedResponse(type.value())) {
      String messageID = generateMessageId();
      messageIDCache = messageID;
      headers.put("id", messageID);
      // No Condition here, because the caller does not block. The callback runs on whichever
      // thread later calls handleMessage with the response.
      CallbackRecord record = new CallbackRecord(callback, null);
      callbackLock.lock();
      try {
        this.msgCallbackMap.put(messageID, record);
      } finally {
        callbackLock.unlock();
      }
    }
    
    Message message = new Message(headers, content);
    try {
      messageDispatcher.sendMessage(message);
    } catch (Exception e) {
      // Drops the entry registered above, so a failed send leaves nothing pending under this id.
      if (messageIDCache != null) {
        msgCallbackMap.remove(messageIDCache);
      }
      throw e;
    }
  }
  
  /**
   * 同步消息发送
   * @param type 消息类别
   * @param address 消息目标地址
   * @param module 消息目标模块
   * @param service 消息目标服务
   * @param content 消息内容
   * @param contentType 消息内容格式
   * @param connectTimeout 消息连接时限
   * @param responseTimeout 消息响应时限
   * @return 消息响应内容
   * @throws Exception 消息发送异常
   */
  public Object syncSend(MessageType type, String address, String module,
      String service, Object content, ContentType contentType,
      long connectTimeout, long responseTimeout) throws Exception {
    
    // A null address means the dispatcher's logical address for the current remote peer.
    if (address == null) {
      address = getRemoteLogicalAddr();
    }
    
    // Notify expects no reply, so it goes out asynchronously and an empty byte array is returned
    // as the result.
    if (!isNeedResponse(type.value())) {
      asyncSend(type, address, module, service, content, contentType);
      return new byte[0];
    }
    
    // -1 means no limit. When both limits are set, the connect wait is capped at the response
    // wait: connect 5000 and response 3000 gives a connect wait of 3000.
    if (((responseTimeout != -1) && (connectTimeout != -1)) && (connectTimeout > responseTimeout)) {
      connectTimeout = responseTimeout;
    }

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("des", address + '/' + module + '/' + service);
    headers.put("src", getLocalLogicalAddr() + '/' + getName());
    headers.put("msgT", type.value());
    headers.put("cnT", contentType.value());

    String messageID = generateMessageId();
    headers.put("id", messageID);
    Message message = new Message(headers, content);
    
    // The Condition belongs to callbackLock, so handleResponse, handleException and
    // removeMessageCallback hold that lock to signal it.
    Condition condition = callbackLock.newCondition();
    // One-element arrays let the anonymous callback store values that this method reads after it
    // wakes.
    final Object[] result = new Object[1];
    final Boolean[] connectedMark = new Boolean[]{false};
    
    IMessageCallback callback = new IMessageCallback() {

      @Override
      public void onMessage(String destAddress, String statusCode, Object content) {
        result[0] = content;
      }

      @Override
      public void onException(String destAddress, String statusCode, Object reason) {
        // A failure is stored as an Exception so that the calling thread can rethrow it after its
        // wait ends.
        result[0] = new Exception("statusCode[" + statusCode + "],errorInformation[" + reason + "]");
      }

      @Override
      public void onReport(String destAddress, String statusCode,
          Object reportInformation) {
        // handleReport sets this flag without signalling the Condition. A connect-phase wait
        // therefore sees it only when the Condition is next signalled or when its wait times out.
        connectedMark[0] = true;
      }
      
    };
    CallbackRecord record = new CallbackRecord(callback, condition);

    // The record is registered before sending, so a response that arrives straight after
    // sendMessage still finds it.
    callbackLock.lock();
    try {
      msgCallbackMap.put(messageID, record);
    } finally {
      callbackLock.unlock();
    }

    try {
      messageDispatcher.sendMessage(message);
    } catch (Exception e) {
      callbackLock.lock();
      try {
        msgCallbackMap.remove(messageID);
      } finally {
        callbackLock.unlock();
      }
      throw e;
    }
    
    // Waits in two phases under one lock. First it waits up to connectTimeout for a report or a
    // result, then up to responseTimeout for the result itself. The lock is held from each check
    // through await, so a handler's signal cannot land between the check and the wait.
    callbackLock.lock();
    try {
      // This phase is skipped when a report or a result already arrived while sendMessage ran.
      if(!connectedMark[0] && result[0] == null){
        if (connectTimeout == -1) {
          condition.await();
        } else {
          condition.await(connectTimeout, TimeUnit.MILLISECONDS);
        }
        // await returns on a signal or on timeout, and re-checking the fields tells which. A
        // result that has arrived also counts as connected.
        if (!connectedMark[0] && result[0] == null) {
          throw new TimeoutException("message[destinationtModule=" + module + ",destinationtService=" + service + ",messageId=" +
              messageID + "] have not connected in " + connectTimeout + "ms");
        }
      }
      // The response wait starts fresh after the connect phase. A timeout of 4000 split into 2000
      // and 4000 can therefore block for about 6000 ms in total.
      if(result[0] == null){
        if (responseTimeout == -1) {
          condition.await();
        } else {
          condition.await(responseTimeout, TimeUnit.MILLISECONDS);
        }
        if (result[0] == null) {
          throw new TimeoutException("message[destinationtModule=" + module + ",destinationtService=" + service + ",messageId=" +
              messageID + "] have not response in " + responseTimeout + "ms");
        }
      }
    } catch (Exception e) {
      // On timeout or interruption the entry is removed, so a late response finds no record and
      // handleResponse ignores it.
      msgCallbackMap.remove(messageID);
      throw e;
    } finally {
      callbackLock.unlock();
    }
    
    // Error replies and connection failures come back as the Exception built in onException and
    // are rethrown here, outside the lock.
    if (result[0] instanceof Exception) {
      throw (Exception)result[0];
    }
    
    return result[0];
  }
  
  /**
   * 同步消息发送 消息连接时限为所设定时间的一半，消息响应时限为所设定时间
   * @param type 消息类别
   * @param address 消息目标地址
   * @param module 消息目标模块
   * @param service 消息目标服务
   * @param content 消息内容
   * @param contentType 消息内容格式
   * @param timeout 消息连接与响应时限
   * @return 消息响应内容
   * @throws Exception 消息发送异常
   */
  public Object syncSend(MessageType type, String address, String module,
      String service, Object content, ContentType contentType,
      long timeout) throws Exception {
    // -1 leaves both waits unlimited. Otherwise the connect wait is half the timeout, so 3000
    // gives 1500 to connect and 3000 to respond. For a timeout of 1, the half is 0, and it is
    // replaced by the full timeout.
    long connectTimeout = -1l;
    if (timeout != -1) {
      connectTimeout = timeout / 2;
      if (connectTimeout == 0) {
        connectTimeout = timeout;
      }
    }
    return syncSend(type, address, module, service, content, contentType, connectTimeout, timeout);
  }
  
  /**
   * 同步消息发送
   * @param type 消息类别
   * @param address 消息目标地址
   * @param module 消息目标模块
   * @param service 消息目标服务
   * @param content 消息内容
   * @param contentType 消息内容格式
   * @return 消息响应内容
   * @throws Exception 消息发送异常
   */
  public Object syncSend(MessageType type, String address, String module,
      String service, Object content, ContentType contentType) throws Exception {
    // Passes -1, so neither phase has a time limit.
    return syncSend(type, address, module, service, content, contentType, -1);
  }
  
  /**
   * Routes each incoming message on its msgT header. Redirect is served like a notification: the
   * service runs, but no success reply is sent.
   */
  void handleMessage(String srcAddr,Message message) {    
    String msgType = message.getHeader("msgT");
    if(MessageType.Request.value().equals(msgType)){
      this.handleRequest(srcAddr,message);
    } else if(MessageType.Redirect.value().equals(msgType)) {
      this.handleNotify(srcAddr,message);
    }else if (MessageType.Notify.value().equals(msgType)) {
      this.handleNotify(srcAddr,message);
    } else if (MessageType.Response.value().equals(msgType)) {
      //状态码：2开头为成功，1开头为状态上报，其它为失败
      String statusCode = message.getHeader("stC");
      // The first character of stC selects the handler: 200 goes to handleResponse, 101 to
      // handleReport, and 400 or 500 to handleException.
      char start = statusCode.charAt(0);
      if(start == '2'){
        this.handleResponse(srcAddr,statusCode,message);
      } else if (start == '1') {
        this.handleReport(srcAddr,statusCode,message);
      } else {
        this.handleException(srcAddr,statusCode,message);
      }
    } else {
      // An unknown type is only logged, and no reply is sent.
      logger.error("unsupport message type[" + msgType + "] from " + srcAddr);
    }
  }
  
  /**
   * Fails every pending request with status 400. The reason is the Throwable's message, or its
   * toString when the message is null.
   */
  void handleException(String srcAddr, Throwable exception){
    List<CallbackRecord> callbacks = new ArrayList<>();
    callbackLock.lock();
    try {
      // The records are copied and the map cleared under the lock; the callbacks then run without
      // holding callbackLock.
      callbacks.addAll(msgCallbackMap.values());
      msgCallbackMap.clear();
    } finally {
      callbackLock.unlock();
    }
    String reason = exception.getMessage();
    if (reason == null) {
      reason = exception.toString();
    }
    for (int index = 0, length = callbacks.size(); index < length; index += 1) {
      CallbackRecord record = callbacks.get(index);
      try {
        record.callback.onException(srcAddr, "400", reason);
      } catch (Exception ex) {
        logger.error(ex.getMessage(),ex);
      } finally {
        // The signal is sent in finally, so a blocked syncSend wakes even if the callback threw.
        // The lock is taken because a Condition may only be signalled by the thread holding its
        // lock.
        if (record.condition != null) {
          callbackLock.lock();
          try {
            record.condition.signalAll();
          } finally {
            callbackLock.unlock();
          }
        }
      }
    }
  }
  
  private void handleRequest(String srcAddr,Message message){
    String desAddr = message.getHeader("des");
    // The service name is the text after the second slash of des, up to the next slash or the end:
    // addr/module/echo/x gives echo.
    int beginIndex = desAddr.indexOf('/', desAddr.indexOf('/') + 1) + 1;
    int endIndex = desAddr.indexOf('/', beginIndex);
    String serviceName = desAddr.substring(beginIndex, endIndex == -1 ? desAddr.length() : endIndex);
    
    IMessageService messageService = messageServiceMap.get(serviceName);
    if (messageService != null) {
      String messageId = message.getHeader("id");
      ResponseMessage response;
      try {
        Object content = message.getContent();
        ContentType contentType = ContentType.parse(message.getHeader("cnT"));
        RequestMessage request = new RequestMessage(srcAddr, content, contentType);
        ReportMonitor reportMonitor = new ReportMonitor(srcAddr, desAddr, messageId, messageDispatcher);
        // The connected report is sent before the service runs, ahead of the final reply.
        reportMonitor.report("connected", ContentType.String_UTF8);
        response = messageService.run(srcAddr, request, reportMonitor);
      } catch (Throwable e) {
        logger.error(e.getMessage(),e);
        responseException(srcAddr,messageId, "500", e);
        return;
      }
      // A null result from the service still produces a 200 reply, with an empty binary body.
      if (response == null) {
        response = new ResponseMessage(new byte[0], ContentType.Binary_Array);
      }
      // The reply echoes the request id, so the sender's handleResponse can find the matching
      // callback.
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("msgT", MessageType.Response.value());
      headers.put("des", srcAddr);
      headers.put("id", messageId);
      headers.put("cnT", response.getContentType().value());
      headers.put("stC", "200");
      Message msg = new Message(headers, response.getContent());
      try {
        messageDispatcher.sendMessage(msg);
      } catch (Exception e) {
        logger.error(e.getMessage(),e);
      }
    } else {
      // An unregistered service name is answered with a 400 reply that carries the request's id.
      Exception e = new Exception("the message service[" + serviceName + "],not exist");
      responseException(srcAddr,message.getHeader("id"), "400", e);
    }
  }
  
  /**
   * Routes the same way as handleRequest. The service's return value is discarded, no connected
   * report or success reply is sent, and only failures are answered.
   */
  private void handleNotify(String srcAddr,Message message){
    String desAddr = message.getHeader("des");
    int beginIndex = desAddr.indexOf('/',desAddr.indexOf('/') + 1) + 1;
    int endIndex = desAddr.indexOf('/',beginIndex);
    String serviceName = desAddr.substring(beginIndex, endIndex == -1 ? desAddr.length() : endIndex);
    IMessageService messageService = messageServiceMap.get(serviceName);
    if (messageService != null) {
      String messageId = message.getHeader("id");
      try {
        Object content = message.getContent();
        ContentType type = ContentType.parse(message.getHeader("cnT"));
        RequestMessage requestMessage = new RequestMessage(srcAddr, content, type);
        ReportMonitor reportMonitor = new ReportMonitor(srcAddr, desAddr, messageId, messageDispatcher);
        messageService.run(srcAddr, requestMessage, reportMonitor);
      } catch (Throwable e) {
        logger.error(e.getMessage(),e);
        responseException(srcAddr,messageId, "500",e);
        return;
      }
    } else {
      Exception e = new Exception("the message service[" + serviceName +"],not exist");
      responseException(srcAddr,message.getHeader("id"), "400",e);
    }
  }
  
  /**
   * A report leaves the record in the map because the final response is still expected. A missing
   * id or an already removed record is ignored.
   */
  private void handleReport(String srcAddr, String statusCode, Message message) {
    String messageID = message.getHeader("id");
    if (messageID == null) {
      return;
    }
    CallbackRecord record = null;
    callbackLock.lock();
    try {
      record = msgCallbackMap.get(messageID);
    } finally {
      callbackLock.unlock();
    }
    if (record == null) {
      return;
    }
    try {
      record.callback.onReport(srcAddr, statusCode, message.getContent());
    } catch (Exception e) {
      logger.error(e.getMessage(),e);
    } 
  }
  
  /**
   * The record is removed under the lock, so at most one final reply per id reaches a callback.
   * Later duplicates find nothing and return.
   */
  private void handleResponse(String srcAddr, String statusCode, Message message) {
    String messageID = message.getHeader("id");
    if (messageID == null) {
      return;
    }
    CallbackRecord record = null;
    callbackLock.lock();
    try {
      record = msgCallbackMap.remove(messageID);
    } finally {
      callbackLock.unlock();
    }
    if (record == null) {
      return;
    }
    try {
      record.callback.onMessage(srcAddr, statusCode, message.getContent());
    } catch (Exception e) {
      logger.error(e.getMessage(),e);
    } finally {
      if (record.condition != null) {
        callbackLock.lock();
        try {
          record.condition.signalAll();
        } finally {
          callbackLock.unlock();
        }
      }
    }
  }
  
  /**
   * Handles statuses that start with neither 1 nor 2. The remote body, such as the reason and
   * stack text built by a remote responseException, is passed to onException.
   */
  private void handleException(String srcAddr, String statusCode, Message message) {
    String messageID = message.getHeader("id");
    if (messageID == null) {
      return;
    }
    CallbackRecord record = null;
    callbackLock.lock();
    try {
      record = msgCallbackMap.remove(messageID);
    } finally {
      callbackLock.unlock();
    }
    if (record == null) {
      return;
    }
    try {
      record.callback.onException(srcAddr, statusCode, message.getContent());
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    } finally {
      if (record.condition != null) {
        callbackLock.lock();
        try {
          record.condition.signalAll();
        } finally {
          callbackLock.unlock();
        }
      }
    }
  }
  
  /**
   * Builds a Response with the given status, a UTF-8 string body and the request's id, so the
   * sender's handleException can match it.
   */
  private void responseException(String destAddr, String messageID, String statusCode, Throwable exception){
    try {
      Map<String, String> header = new HashMap<String, String>();
      header.put("msgT", MessageType.Response.value());
      header.put("des", destAddr);
      header.put("src", this.getLocalLogicalAddr() + '/' + getName());
      header.put("stC", statusCode);
      header.put("id", messageID);
      header.put("cnT", ContentType.String_UTF8.value());
      
      String reason = exception.getMessage();
      if(reason == null){
        reason = exception.toString();
      }
      // The body is the message (or toString), then SPLIT, then up to 15 frames, each followed by
      // a newline and a tab.
      reason = reason + getStackTrace(exception);
      Message msg = new Message(header, reason);
      messageDispatcher.sendMessage(msg);
    } catch (Exception e) {
      // If even the error reply cannot be built or sent, the original exception is logged rather
      // than the send failure.
      logger.error(exception.getMessage(),exception);
    }
  }
  
  private String getStackTrace(Throwable t){
    // Returning an empty string leaves the reply body as the reason alone.
    if(t == null || t.getStackTrace() == null){
      return "";
    }
    StackTraceElement[] stes = t.getStackTrace();
    StringBuilder sbd = new StringBuilder();
    sbd.append(SPLIT);
    int max = Math.min(EXCEPTION_STACK_LEVEL, stes.length);
    for(int i=0; i<max; i++){
      sbd.append(stes[i].toString()).append("\n\t");
    }
    return sbd.toString();
  }
  
  /**
   * Replaces any handler already registered under this name, so only the latest one receives
   * messages.
   */
  public void addMessageService(String serviceName, IMessageService service) {
    messageServiceMap.remove(serviceName);
    messageServiceMap.put(serviceName, service);
  }
  
  public IMessageService removeMessageService(String serviceName) {
    return messageServiceMap.remove(serviceName);
  }
  
  public IMessageService getMessageService(String serviceName) {
    return messageServiceMap.get(serviceName);
  }
  
  /**
   * Matches by reference, not equals, and removes only the first pending entry found for that
   * callback. Signalling its Condition wakes a blocked syncSend, which then finds no result and
   * throws TimeoutException.
   */
  public boolean removeMessageCallback(IMessageCallback callback) {
    callbackLock.lock();
    String messageId = null;
    try {
      Iterator<Map.Entry<String, CallbackRecord>> iter = msgCallbackMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, CallbackRecord> entry = iter.next();
        if (entry.getValue().callback == callback) {
          messageId = entry.getKey();
          break;
        }
      }
      if (messageId != null) {
        CallbackRecord record = msgCallbackMap.remove(messageId);
        if (record != null && record.condition != null) {
          record.condition.signalAll();
        }
        return true;
      } else {
        return false;
      }
    } finally {
      callbackLock.unlock();
    }
  }
  
  public String getRemoteAddress() throws Exception {
    return messageDispatcher.getCurrentRemoteAddress();
  }
  
  public String getLocalAddress() {
    return messageDispatcher.getLocalAddress();
  }
  
  /**
   * The dispatcher resolves this on each call, and the call may throw. asyncSend and syncSend call
   * it to build every src header.
   */
  public String getLocalLogicalAddr() throws Exception {
    return messageDispatcher.getLocalLogicalAddr();
  }
  
  public String getRemoteLogicalAddr() throws Exception {
    return messageDispatcher.getRemoteLogicalAddr();
  }
  
  /**
   * Pairs a callback with the Condition that a syncSend caller waits on. The Condition is null for
   * asyncSend, where no thread waits.
   */
  private class CallbackRecord {
    
    public IMessageCallback callback;
    
    public Condition condition;
    
    public CallbackRecord(IMessageCallback callback, Condition condition) {
      this.callback = callback;
      this.condition = condition;
    }
    
  }

}

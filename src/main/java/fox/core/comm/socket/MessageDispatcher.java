/*
 * Routes messages over one socket channel, shared across the process through getInstance(). init()
 * must run first, because it creates the parser and the channel and registers this object as their
 * listener. Outgoing messages get a session id and are encoded. Incoming bytes are decoded and
 * passed to the handler registered for the module named in "des". Channel exceptions go out to
 * every registered handler. One lock guards the handler map and connection changes.
 */
package fox.core.comm.socket;

import fox.core.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报文调度器、每一个调度器对应一条通道
 *
 */
public class MessageDispatcher implements IMessageListener,ProtocolConstants{
	static final int IN = 0;
	static final int OUT = 1;
	private static Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);
	private static MessageDispatcher messageDispatcher = new MessageDispatcher();
	public static MessageDispatcher getInstance(){
		return messageDispatcher;
	}
	
	private IMessageChannel messageChannel;
	private MessageParser messageParser;
	private Lock lock = new ReentrantLock();
	private Map<String,MessageHandler> messageHandlerRegister = new HashMap<String,MessageHandler>();
	private String sessionId;
	private String address;
	private int timeout =60000;
	
	public void init(){
		messageParser = new MessageParser();
		messageChannel = new SocketMsgChannel();
		messageChannel.setMessageListener(this);
		messageChannel.addConnectionStateListener(new ConnectionStateListener());
	}
	
	public void destroy(){
		messageChannel.disconnect();
	}
	
	/**
	 * Looks up or creates the handler under the lock, so concurrent callers with the same id get
	 * one shared instance.
	 */
	public MessageHandler getMessageHandler(String appId){
		MessageHandler  messageHandler = null;
		lock.lock();
		try {
			messageHandler = messageHandlerRegister.get(appId);
			if(messageHandler==null){
				messageHandler = new MessageHandler(appId, this);
				messageHandlerRegister.put(appId, messageHandler);
			}
		} finally {
			lock.unlock();
		}
		return messageHandler;
	}
	
	public MessageHandler removeMessageHandler(String appId){
		lock.lock();
		try {
			return messageHandlerRegister.remove(appId);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Connects to the last working address if needed, then overwrites the caller's "seId" header
	 * in place before encoding.
	 */
	public void sendMessage(Message message) throws Exception{
		if(!connect()){
			throw new Exception("can not construct connection");
		}
		String sessionId = getSessionId();
		message.setHeader("seId", sessionId);
		messageChannel.send(messageParser.encodeMessage(message));
	}

	
	/**
	 * 非线程安全的
	 */
	@Override
	public void handleMessage(String from, byte[] data) {
		Message resMsg = null;
		MessageHandler messageHandler = null;
		try {
			resMsg = messageParser.decodeMessage(data);
			// The module is the segment after the first '/'. For "x/app1/y", index is 2 and
			// moduleIndex is 6, which gives "app1". With no '/', index is 0 and no handler is
			// looked up. A missing "des" header fails here and is handled by the catch.
			String des = resMsg.getHeader("des");
			String moduleStr = null;
			int index = des.indexOf('/')+1;
			
			if(index>0){
				int moduleIndex = des.indexOf('/', index);
				moduleStr = des.substring(index,(moduleIndex==-1?des.length():moduleIndex));
				messageHandler = messageHandlerRegister.get(moduleStr);
			}
			// A status starting with "4" and no module is a remote error reply, so it is only
			// logged. It is not answered with another error.
			if(messageHandler==null){
				String statusCode = resMsg.getHeader("stC");
				//直接信息返回不带有模块信息
				if(statusCode!=null&&statusCode.startsWith("4")){
					String errorMessage = String.valueOf(resMsg.getContent());
					logger.error("远端返回错误:"+errorMessage);
					return;
				}else{
					throw new Exception("the module["+moduleStr+"],not exist");
				}
			}
			messageHandler.handleMessage(resMsg.getHeader("src"), resMsg);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			try {
				String errorMessage = e.getMessage();
				Map<String,String> errorHeaders = new HashMap<String,String>();
				errorHeaders.put("msgT", MessageType.Response.value());
				errorHeaders.put("des", from);
				errorHeaders.put("src", getLocalLogicalAddr());
				errorHeaders.put("stC", "400");
				// resMsg stays null when decoding failed, so in that case no id is copied.
				if(resMsg!=null){
					//沿用原报文的Id
					errorHeaders.put("id",resMsg.getHeader("id"));
				}
				errorHeaders.put("cnT", ContentType.String_UTF8.value());
				Message errMessage = new Message(errorHeaders, errorMessage);
				sendMessage(errMessage);
			} catch (Exception sendException) {
				// A failure while sending the error reply is only logged, so handleMessage does
				// not throw.
				logger.error(sendException.getMessage(),sendException.getCause());
			}
		}
	}

	/**
	 * Takes a snapshot under the lock and calls the handlers outside it. Handlers may then change
	 * the registry without touching the map being iterated. One handler's failure does not skip
	 * the others.
	 */
	public void handleException(String from, Throwable e) {
		Set<String> keys;
		Map<String,MessageHandler> registers = new HashMap<String,MessageHandler>();
		lock.lock();
		try {
			registers.putAll(messageHandlerRegister);
		} finally {
			lock.unlock();
		}
		keys = registers.keySet();
		for(String key:keys){
			MessageHandler handler = registers.get(key);
			try {
				handler.handleException(from, e);
			} catch (Exception e1) {
				logger.error(e1.getMessage(),e1);
			}
		}
	}
	
	/**
	 * 连接当前地址的对方服务器
	 */
	public boolean connect() throws Exception {	
		return this.connect(this.address);
	}
	
	/**
	 * 连接对方服务器
	 * @param uri -- 连接的服务器地址
	 */
	public boolean connect(String uri) throws Exception {	
		lock.lock();
		try {
			if(this.address!=null){
				boolean flag = messageChannel.isConnected();
				if(flag && this.address.equals(uri)){
					return true;
				}else if(flag){
					messageChannel.disconnect();
				}
			}
			boolean flag = messageChannel.connect(uri,timeout);
			if(flag){
				this.address=uri;
			}
			return flag;
		} finally {
			lock.unlock();
		}
	}

	public boolean disconnect() {
		lock.lock();
		try {
			return messageChannel.disconnect();
		} finally{
			lock.unlock();
		}
	}

	public String getCurrentRemoteAddress() throws Exception{
		if(!connect()){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getRemoteAddress();
	}

	public String getLocalAddress() {
		return messageChannel.getLocalAddress();
	}
 
	public String getLocalLogicalAddr() throws Exception {
		if(!connect()){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getLocalLogicalAddr();
	}
	
	public String getRemoteLogicalAddr() throws Exception {
		if(!connect()){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getRemoteLogicalAddr();
	}
	
	public String getSessionId() throws Exception{
		if(sessionId==null){
			String[] addrs = StringUtil.split(getLocalLogicalAddr(),"|");
			StringBuilder sb = new StringBuilder();
			String addr = null;
			for(int i=0;i<addrs.length;i++){
				addr = addrs[i];
				String[] ipInfo = StringUtil.split(addr,".");
				for(int j=0;j<ipInfo.length;j++){
					//ip前缀使用16进制表示
					if(j==3){
						sb.append(ipInfo[j]);
					}else{
						String hs = Integer.toHexString(Integer.parseInt(ipInfo[j]));
						if(hs.length()==1){
							sb.append("0");
						}
						sb.append(hs);
					}
				}
			}
			this.sessionId=sb.toString().toUpperCase(Locale.CHINA);
		}
		return sessionId;
	}

	public IMessageChannel getMessageChannel() {
		return messageChannel;
	}

	private class ConnectionStateListener implements IConnectionStateListener{

		/**
		 * Only the EXCEPTION state is acted on. A payload that is not an Exception is wrapped
		 * using its string form.
		 */
		@Override
		public void onMessage(ConnectionState state, String remoteAddr, Object e) {
			if(ConnectionState.EXCEPTION == state){
				Exception exception = null;
				if(e instanceof Exception){
					exception = (Exception)e;
				}else{
					exception = new Exception(String.valueOf(e));
				}
				MessageDispatcher.this.handleException(remoteAddr, exception);
			}
		}
	}
}

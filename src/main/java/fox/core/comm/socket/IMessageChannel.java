/*
 * Connects to one remote address and exchanges byte messages. Received messages go to the single
 * message listener, while connection changes go to an ordered list of state listeners, which can
 * also be inserted at a given position.
 */
package fox.core.comm.socket;

/**
 * 消息通道：连接对方服务器，收发字节报文
 */
public interface IMessageChannel {

	void setMessageListener(IMessageListener listener);

	IMessageListener getMessageListener();

	void addConnectionStateListener(IConnectionStateListener listener);

	void addConnectionStateListener(int pos, IConnectionStateListener listener);

	void removeConnectionStateListener(IConnectionStateListener listener);

	boolean connect(String remoteAddr, int timeout) throws Exception;

	boolean isConnected();

	boolean disconnect();

	String getLocalAddress();

	String getRemoteAddress();

	String getLocalLogicalAddr();

	String getRemoteLogicalAddr();

	void send(byte[] data) throws Exception;
}

/*
 * Called with a connection's new state, the remote address and an accompanying object.
 */
package fox.core.comm.socket;

/**
 * 连接状态监听器
 */
public interface IConnectionStateListener {

	void onMessage(ConnectionState state, String remoteAddr, Object e);
}

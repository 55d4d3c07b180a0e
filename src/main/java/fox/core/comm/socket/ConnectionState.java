/*
 * Names the three states a message channel reports to its connection listeners.
 */
package fox.core.comm.socket;

/**
 * 连接状态
 */
public enum ConnectionState {
	CONNECTED
	,DISCONNECTED
	,EXCEPTION
	;
}

/*
 * Takes the raw bytes of one received message together with the sender's address.
 */
package fox.core.comm.socket;

/**
 * 通道收到报文时的监听器
 */
public interface IMessageListener {

	void handleMessage(String from, byte[] data);
}

/*
 * Receives the outcome of a sent message, split by status code into content, failure reason or
 * progress report.
 */
package fox.core.comm.socket;

/**
 * 消息回调：1开头的状态码为状态上报，2开头为成功，其它为失败
 */
public interface IMessageCallback {

	void onMessage(String destAddress, String statusCode, Object content);

	void onException(String destAddress, String statusCode, Object reason);

	void onReport(String destAddress, String statusCode, Object reportInformation);
}

/*
 * Handles one incoming request from a source address, with a monitor for reporting progress along
 * the way.
 */
package fox.core.comm.socket;

/**
 * 消息服务：处理对方发来的请求与通知，返回响应内容（null为空内容）
 */
public interface IMessageService {

	ResponseMessage run(String srcAddr, RequestMessage request, ReportMonitor reportMonitor) throws Exception;
}

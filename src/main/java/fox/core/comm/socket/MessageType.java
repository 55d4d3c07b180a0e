/*
 * Four message kinds; the constructor stores each kind's wire name, which value() returns
 * unchanged.
 */
package fox.core.comm.socket;

/**
 * 消息类别；value()为报文中的小写名称
 */
public enum MessageType {
	Request("request")
	,Response("response")
	,Notify("notify")
	,Redirect("redirect")
	;
	private final String val;
	MessageType(String desc) {
		this.val = desc;
	}
	public String value() {
		return this.val;
	}
}

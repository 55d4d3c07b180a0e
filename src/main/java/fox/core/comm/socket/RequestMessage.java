/*
 * Holds a request's source, content and content type, set once in the constructor; getters expose
 * the content and its type.
 */
package fox.core.comm.socket;

/**
 * 消息服务收到的请求
 */
public class RequestMessage {
	private String source;
	private Object content;
	private ContentType contentType;

	public RequestMessage(String source, Object content, ContentType contentType) {
		this.source = source;
		this.content = content;
		this.contentType = contentType;
	}

	public Object getContent() {
		return this.content;
	}

	public ContentType getContentType() {
		return this.contentType;
	}
}

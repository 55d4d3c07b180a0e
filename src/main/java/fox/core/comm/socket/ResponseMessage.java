/*
 * Pairs a response's content with its content type, both fixed at construction and read through
 * getters.
 */
package fox.core.comm.socket;

/**
 * 消息服务返回的响应
 */
public class ResponseMessage {
	private Object content;
	private ContentType contentType;

	public ResponseMessage(Object content, ContentType contentType) {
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

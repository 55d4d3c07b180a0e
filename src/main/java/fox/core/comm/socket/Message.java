/*
 * Carries one exchanged message as a map of string headers plus a content object of any type.
 * Header reads tolerate a null map, but writes and clone() do not.
 */
package fox.core.comm.socket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** 通讯载体对象 */
public class Message implements Serializable {
	private static final long serialVersionUID = -2053602235496568844L;
	private Map<String, String> headers;
	private Object content;
	
	public Message(Map<String, String>headers, Object content) {
		this.headers = headers;
		this.content = content;
	}
	
	public Map<String, String> getHeaders() {
		return this.headers;
	}
	
	public String getHeader(String key) {
		if(this.headers != null) {
			return this.headers.get(key);
		} 
		return null;
	}
	
	/**
	 * Unlike the getters, this does not check for a null header map.
	 */
	public void setHeader(String key, String value) {
		this.headers.put(key, value);
	}
	
	public Set<String> getHeaderNames() {
		if(this.headers != null) {
			return this.headers.keySet();
		}
		return null;
	}
	
	public Object getContent() {
		return this.content;
	}
	
	public void setContent(Object content) {
		this.content = content;
	}
 
	/**
	 * The headers go into a new map, so header edits on the copy leave this message alone, but
	 * both messages share the same content object.
	 */
	@Override
	public Message clone() {
		Map<String, String> copy = new HashMap<String, String>();
		copy.putAll(this.headers);
		return new Message(copy, this.content);
	}
}

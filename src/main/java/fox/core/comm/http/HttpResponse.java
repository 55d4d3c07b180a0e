/*
 * Holds a finished HTTP response as a status code, the raw body bytes, the charset name used to
 * turn those bytes into text, and a list of header items. Header lookups scan that list in order
 * and match names without regard to case, so repeated headers stay available.
 */
package fox.core.comm.http;

import fox.core.util.http.Item;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 基本响应对象
 */
public class HttpResponse {
	private List<Item> headers = new ArrayList<Item>();
	public int code;
	public byte[] data;
	public String encoding;
	public HttpResponse(int code, byte[] data, String encoding, List<Item> headers) {
		this.code = code;
		this.data = data;
		this.encoding = encoding;
		this.headers = headers; 
	}
	
	/**
	 * Returns the value of the first header whose key matches. A null name or no match gives null.
	 */
	public String getResponseProperty(String name) {
		if(name == null) {
			return null;
		}
		int size = headers.size();
		for(int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if(name.equalsIgnoreCase(item.key)) {
				return item.value;
			}
		}
		return null;
	}
	
	/**
	 * Collects every matching value in list order. A null name gives null, but no match gives an
	 * empty array.
	 */
	public String[] getResponseProperties(String name) {
		if(name == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		int size = headers.size();
		for(int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if(name.equalsIgnoreCase(item.key)) {
				values.add(item.value);
			}
		}
		return values.toArray(new String[0]);
	}
	
	/**
	 * Duplicates are removed with indexOf, which is case-sensitive, so "Content-Type" and
	 * "content-type" are both listed, unlike in the case-blind lookups above.
	 */
	public String[] getResponsePropertyNames() {
		List<String> names = new ArrayList<String>();
		int size = headers.size();
		for(int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if(names.indexOf(item.key) == -1) {
				names.add(item.key);
			}
		}
		return names.toArray(new String[0]);
	}
	
	/**
	 * 获取HTTP响应码
	 * 
	 * @return 响应码
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * 获取HTTP响应字符串编码
	 * 
	 * @return 编码
	 */
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * 获取原始的HTTP响应流
	 * 
	 * @return 响应数据
	 */
	public byte[] getData() {
		return data;
	}
	
	/**
	 * 获取HTTP响应字符串
	 * 
	 * @return 响应字符串
	 * @throws UnsupportedEncodingException 拒绝支持编码异常
	 */
	public String getDataAsString() throws UnsupportedEncodingException {
		if(data == null) {
			return null;
		}
		// Decodes with the stored charset name; a name the JVM does not know raises
		// UnsupportedEncodingException.
		return new String(data, encoding);
	}
}

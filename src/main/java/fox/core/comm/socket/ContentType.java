/*
 * Maps each wire tag, such as "t/gbk", to one of six content kinds: five text charsets and one raw
 * byte array. value() gives the tag, and parse() turns a tag back into its constant.
 */
package fox.core.comm.socket;

/**
 * 报文内容类型
 */
public enum ContentType {
	String_UTF8("t/utf8")
	,String_GBK("t/gbk")
	,String_GB2312("t/gb2312")
	,String_GB18030("t/gb18030")
	,String_ISO_8859_1("t/ISO-8859-1")
	,Binary_Array("b/array")
	;
	private final String val;
	ContentType(String desc) {
		this.val = desc;
	}
	public String value() {
		return this.val;
	}
	
	/**
	 * Matching is exact and case-sensitive. Null or any unknown string throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static ContentType parse(String repr) {
		if(String_UTF8.val.equals(repr)) {
			return String_UTF8;
		}
		if(String_GBK.val.equals(repr)) {
			return String_GBK;
		}
		if(String_GB2312.val.equals(repr)) {
			return String_GB2312;
		}
		if(String_GB18030.val.equals(repr)) {
			return String_GB18030;
		}
		if(String_ISO_8859_1.val.equals(repr)) {
			return String_ISO_8859_1;
		}
		if(Binary_Array.val.equals(repr)) {
			return Binary_Array;
		}
		throw new IllegalArgumentException("unknow contentType["+repr+"]");
	}
}

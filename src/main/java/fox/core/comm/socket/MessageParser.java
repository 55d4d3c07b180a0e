/*
 * Converts between Message objects and a text-header wire format: a start line, then name:value
 * header lines each ended by CR LF, then an empty CR LF line, then the body bytes. encodeMessage
 * turns content into bytes using the charset named by cnT, or as raw bytes. It gzips bodies longer
 * than compressThreshold and records cnE and cnL. decodeMessage reads the same layout back, using
 * cnL to find the body and cnE to decide whether to unzip it. The threshold is read from the
 * communication configuration at construction and again on init.
 */
package fox.core.comm.socket;

import fox.core.preference.ConfigPreference;
import fox.core.util.GZIPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <strong>报文解析工具</strong>
 */
public class MessageParser implements ProtocolConstants {
	
	/**
	 * Charset for header text and for String_UTF8 bodies.
	 */
	private static final String HEADER_CHARSET_NAME = "UTF-8";
	
	  private static final char CR_MARK = '\r';
	  
	  private static final char LF_MARK = '\n';
	  
	  private static final char SPACE_MARK = ' ';
	  
	  private static final char COLON_MARK = ':';
	
	/**
	 * Bodies strictly larger than this many bytes are gzipped, and -1 turns compression off. The
	 * constructor replaces 1000 straight away with the configured value, whose default is 1500.
	 */
	protected int compressThreshold = 1000;
	
	/**
	 * 构造函数
	 */
	public MessageParser() {
	    this.loadConfig();
	}
    
    /**
     * 内容压缩辅助方法
     * @param content 需要压缩的内容
     * @param pos 需要压缩的内容开始下标
     * @param len 需要压缩的内容长度
     * @return 经过压缩的内容
     * @throws IOException 压缩异常
     */
    private byte[] zip(byte[] content, int pos, int len) throws IOException {
      return GZIPUtil.zip(content, pos, len);
    }
    
    /**
     * 内容解压缩辅助方法
     * @param zipBytes 需要解压缩的内容
     * @param pos 需要解压缩的内容开始下标
     * @param len 需要解压缩的内容长度
     * @return 经过解压缩的内容
     * @throws IOException 解压缩异常
     */
    private byte[] unzip(byte[] zipBytes, int pos, int len) throws IOException{
      return GZIPUtil.unzip(zipBytes, pos, len);
    }
    
    /**
     * 消息内容体获取指定类型字节数组方法
     * @param content 需要转换的内容体
     * @param sContentType 目标转换字节数组编码类型（ContenType）
     * @return 字节数组
     * @throws Exception 内容不受支持
     */
    private byte[] toBytes(Object content, String sContentType) throws Exception {
      // Null content encodes as an empty body, which gives cnL 0.
      if(content == null){
        return new byte[0];
      }
      ContentType cnType = ContentType.parse(sContentType);
      // Binary content must already be a byte array. String types encode toString() in their own
      // charset, and any type not matched falls back to ISO-8859-1.
      if(cnType == ContentType.Binary_Array){
        return (byte[]) content;
      } else if(cnType == ContentType.String_UTF8){
        return content.toString().getBytes(HEADER_CHARSET_NAME);
      } else if(cnType == ContentType.String_GBK){
        return content.toString().getBytes("GBK");
      } else if(cnType == ContentType.String_GB18030){
        return content.toString().getBytes("GB18030");
      } else if(cnType == ContentType.String_GB2312){
        return content.toString().getBytes("GB2312");
      } else {
        return content.toString().getBytes("ISO-8859-1");
      }
    }
    
    /**
     * 消息内容字节数组转换为指定编码类型（ContenType）内容方法
     * @param data 需要转换的内容字节数组
     * @param pos 需要转换的内容开始下标
     * @param len 需要转换的内容长度
     * @param sContentType 目标转换内容编码类型
     * @return 指定编码类型内容
     * @throws Exception 内容不受支持
     */
    private Object toObject(byte[] data, int pos, int len, String sContentType) throws Exception {
      // Binary bodies are copied out of the frame buffer, so the result does not share it. Text
      // types decode in the matching charset, or ISO-8859-1 otherwise.
      if(data == null){
        return new byte[0];
      }
      ContentType cnType = ContentType.parse(sContentType);
      if(cnType == ContentType.Binary_Array){
        byte[] bytes = new byte[len];
        System.arraycopy(data, pos, bytes, 0, len);
        return bytes;
      }else if(cnType == ContentType.String_UTF8){
        return new String(data, pos, len, HEADER_CHARSET_NAME);
      } else if(cnType == ContentType.String_GBK){
        return new String(data, pos, len, "GBK");
      } else if(cnType == ContentType.String_GB18030){
        return new String(data, pos, len, "GB18030");
      } else if(cnType == ContentType.String_GB2312){
        return new String(data, pos, len, "GB2312");
      } else {
        return new String(data, pos, len, "ISO-8859-1");
      }
    }
    
    /**
     * 消息报文编码器
     * @param message 内部消息体
     * @return 符合通信协议的消息字节数组
     * @throws Exception 编码异常
     */
    public byte[] encodeMessage(Message message) throws Exception {
      
      // The Message's own header map is changed: cnE and cnL are added and msgT and stC are
      // removed. Encoding the same Message a second time therefore finds no msgT.
      Map<String, String> headers = message.getHeaders();
      
      String sContentType = headers.get("cnT");
      byte[] content = this.toBytes(message.getContent(), sContentType);
      
      // With a threshold of 1500, a 1500-byte body stays plain and a 1501-byte body is zipped. cnL
      // then holds the zipped length.
      if(compressThreshold != -1 && content.length > compressThreshold){
        content = zip(content,0,content.length);
        headers.put("cnE", "zip");
      } else {
        headers.put("cnE", "none");
      }
      
      int contentLen = content.length;
      headers.put("cnL", String.valueOf(contentLen));
      
      StringBuilder builder = new StringBuilder();
      String msgType = headers.remove("msgT");
      // A Response carries its status on the start line, followed by version 3.0. Every other type
      // uses the Request start line with 3.0 and carries its real type in a msgT header line.
      if(MessageType.Response.value().equals(msgType)){
        String statusCode = headers.remove("stC");
        builder.append(MessageType.Response.value()).append(' ').append(statusCode);
        builder.append(' ').append("3.0").append(CR_MARK).append(LF_MARK);
      } else {
        builder.append(MessageType.Request.value()).append(' ').append("3.0").append(CR_MARK).append(LF_MARK);
        builder.append("msgT").append(COLON_MARK).append(msgType).append(CR_MARK).append(LF_MARK);
      }
      
      // Header order follows HashMap iteration. A date header with the current epoch milliseconds
      // is always added last, and the extra CR LF ends the header block.
      for (String key : headers.keySet()) {
        String value = headers.get(key);
        builder.append(key).append(COLON_MARK).append(value).append(CR_MARK).append(LF_MARK);
      }
      builder.append("date").append(COLON_MARK).append(String.valueOf(System.currentTimeMillis()));
      builder.append(CR_MARK).append(LF_MARK);
      builder.append(CR_MARK).append(LF_MARK);

      // Header text is encoded as UTF-8, and the body follows it directly, its length matching
      // cnL.
      byte[] headerBytes = builder.toString().getBytes(HEADER_CHARSET_NAME);
      byte[] buff = new byte[headerBytes.length + contentLen];
      
      System.arraycopy(headerBytes, 0, buff, 0, headerBytes.length);
      System.arraycopy(content, 0, buff, headerBytes.length, contentLen);
      
      return buff;
    }
    
    /**
     * 消息报文解码器
     * @param bytes 由其他程序或接口输入的符合通信协议的消息字节数组
     * @return 消息主体
     * @throws Exception 解码异常
     */
    public Message decodeMessage(byte[] bytes) throws Exception {
      Map<String, String> headers = new HashMap<>();
      int begin = 0;int end = 0;int cr = 0;
      begin = end + 0;
      end = gotoSpace(bytes,begin);
      // The first token is lowercased and compared with the MessageType values; anything other
      // than the Request or Response value is rejected.
      String msgType = new String(bytes,begin,end - begin,HEADER_CHARSET_NAME).toLowerCase(Locale.CHINA);
      if(MessageType.Request.value().equals(msgType)){
        begin = end + 1;
        end = skipSpace(bytes,begin);
      }else if(MessageType.Response.value().equals(msgType)){
        // For a response, the token after the type is the status code. It is stored as stC so that
        // handleMessage can route on it.
        begin = end + 1;
        end = skipSpace(bytes,begin);
        begin = end;
        end = gotoSpace(bytes,begin + 1);
        String statusCode = new String(bytes,begin,end - begin,HEADER_CHARSET_NAME);
        headers.put("stC", statusCode);
        end = skipSpace(bytes,end + 1);
      } else {
        // 协议不匹配
        throw new Exception("请求消息格式错误");
      }
      // The rest of the start line up to CR is the protocol version, stored as ver. cr then points
      // just past that line's CR LF.
      begin = end;
      end = gotoCR(bytes,begin + 1);
      cr = end + 2;//2为CR LF的长度总和
      String ver = new String(bytes,begin,end - begin,HEADER_CHARSET_NAME);
      headers.put("ver", ver);
      headers.put("msgT", msgType);
      // Each header line is split at its first colon, spaces after the colon are skipped, and the
      // value runs up to CR, so "cnL: 5" gives key cnL and value 5. A CR LF directly after a line
      // marks the empty line, and cr moves past it to the start of the body.
      while(cr < bytes.length){
        begin = cr;
        end = gotoColon(bytes,begin + 1);
        String key = new String(bytes,begin,end - begin,HEADER_CHARSET_NAME);
        begin = end;
        end = skipSpace(bytes,begin + 1);
        begin = end;
        end = gotoCR(bytes,begin);
        String value = new String(bytes,begin,end - begin,HEADER_CHARSET_NAME);
        headers.put(key, value);
        cr = end + 2;
        if((CR_MARK == bytes[cr]) && (LF_MARK == bytes[cr+1])) {
          cr = cr + 2;
          break;
        }
      }
     
      Object content = null;String valueStr = "0";
      Integer contentLen = 0;
      // Without cnL, or with cnL of 0, the content stays null.
      valueStr = headers.get("cnL");
      if(valueStr != null){
        contentLen = Integer.parseInt(valueStr);
      }
      if(contentLen > 0){
        // A declared length longer than the bytes left after the headers is rejected, while extra
        // trailing bytes are ignored.
        if(contentLen > bytes.length - cr){
          throw new Exception("请求消息格式错误");
        }
        valueStr = headers.get("cnT");
        String msgEncode = headers.get("cnE");
        // cnL counts compressed bytes, so exactly that span is unzipped, and then the whole
        // unzipped result is converted.
        if("zip".equals(msgEncode)){
          byte[] unzipResult = unzip(bytes,cr,contentLen);
          content = toObject(unzipResult,0,unzipResult.length,valueStr);
        } else {
          content = toObject(bytes,cr,contentLen,valueStr);
        }
      }
      
      return new Message(headers, content);
    }
    
    /**
     * Returns the first index at or after pos that is not a space, which may be buff.length.
     */
    private int skipSpace(byte[] buff, int pos){
      while((pos < buff.length) && ((char)buff[pos]) == SPACE_MARK ) pos ++;
      return pos;
    }
	  
	/**
	 * The goto helpers scan forward from pos and return the index of the first matching byte, or
	 * -1 when none is found.
	 */
	private int gotoSpace(byte[] buff, int pos) {
		while (pos < buff.length) {
			if (((char) buff[pos]) == SPACE_MARK)
				break;
			pos++;
		}
		return pos == buff.length ? -1 : pos;
	}
	  
	 private int gotoCR(byte[] buff, int pos) {
		 while (pos < buff.length) {
			 if (((char) buff[pos]) == CR_MARK)
				 break;
			 pos++;
		 }
		 return pos == buff.length ? -1 : pos;
	 }
	  
	 private int gotoColon(byte[] buff, int pos) {
		 while (pos < buff.length) {
			 if (((char) buff[pos]) == COLON_MARK)
				 break;
			 pos++;
		 }
		 return pos == buff.length ? -1 : pos;
	 }

	 /**
	  * 初始化方法
	  * @param dispatcher 通信分发中心引用
	  */
	 public void init(MessageDispatcher dispatcher) {
	    // Reads compressThreshold again, so configuration changes made after construction take
	    // effect.
	    this.loadConfig();
	 }
	  
	 /**
	  * 加载配置文件
	  */
	 protected void loadConfig(){
	    // Reads compressThreshold from the communication section, with 1500 as the default; a
	    // configured -1 disables compression.
	    this.compressThreshold =
	        ConfigPreference.getInstance().getInt("communication", "compressThreshold", 1500);
	 }
}

package fox.core.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Bytes to and from hex text and big-endian numbers.
 */
public class ByteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String bytes2Hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Either case; an odd length or a non-hex digit throws IllegalArgumentException.
	 */
	public static byte[] hex2Bytes(String hex) {
		int len = hex.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("hex string of odd length: " + len);
		}
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * Big-endian: the eight bytes of a long, the four of an int, and back from an offset.
	 */
	public static byte[] long2byteArray(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--, value >>>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	public static byte[] int2byteArray(int value) {
		byte[] bytes = new byte[4];
		for (int i = 3; i >= 0; i--, value >>>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	public static long byteArray2Long(byte[] bytes, int off) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[off + i] & 0xFF);
		}
		return value;
	}

	public static int byteArray2Int(byte[] bytes, int off) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (bytes[off + i] & 0xFF);
		}
		return value;
	}

	/**
	 * The properties of a socket channel's handshake frame: UTF-8 text, one "key:value" line
	 * each, lines ending in "\r\n"; a line without ':' is skipped.
	 */
	public static Map<String, String> bytes2Map(byte[] bytes) {
		Map<String, String> map = new HashMap<String, String>();
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				map.put(line.substring(0, colon), line.substring(colon + 1));
			}
		}
		return map;
	}
}

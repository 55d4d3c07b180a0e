package fox.core.util;

/**
 * Bytes to and from hex text.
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
}

package fox.core.security.sm;

import fox.core.util.ByteUtil;

/**
 * The hex helpers SM2verify calls, served by ByteUtil.
 */
public class Util {

	public static String byteToHex(byte[] bytes) {
		return ByteUtil.bytes2Hex(bytes);
	}

	public static byte[] hexStringToBytes(String hex) {
		return ByteUtil.hex2Bytes(hex);
	}
}

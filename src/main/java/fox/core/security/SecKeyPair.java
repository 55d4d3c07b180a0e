/*
 * Holds a named key and converts it to and from the text form name=hex, with the key bytes
 * hex-encoded through ByteUtil.
 */
package fox.core.security;

import fox.core.util.ByteUtil;

public class SecKeyPair {
	private String name;
	
	private byte[] key;
	
	public SecKeyPair(String name, byte[] key) {
		this.name = name;
		this.key = key;
	}
	
	/**
	 * Parts are trimmed, and anything after a second '=' is dropped; a token with no '=' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public SecKeyPair(String token) {
		String[] items = token.split("=");
		name = items[0].trim();
		key = ByteUtil.hex2Bytes(items[1].trim());
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getKey() {
		return key;
	}

	public String getKeyAsString() {
		return ByteUtil.bytes2Hex(key);
	}
	
	public String toString() {
		return name + "=" + ByteUtil.bytes2Hex(key);
	}
}

/*
 * Adapts SM2Util to ICipher: encrypt uses only the public key and decrypt only the private key,
 * both passed on as given.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;
import fox.core.security.sm.SM2Util;

public class SM2Cipher implements ICipher {
	private byte[] publicKey;
	
	private byte[] privateKey;
	
	public SM2Cipher(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}
	
	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		return SM2Util.encrypt(this.publicKey, data);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		return SM2Util.decrypt(this.privateKey, data);
	}

}

/*
 * Builds an ICipher from an algorithm name and key bytes. The single-key overload maps the two
 * exact SM4 names to an SM4Cipher in CBC or ECB mode and hands every other name to DefaultCipher.
 * The key-pair overload returns SM2 for "SM2" and RSA otherwise.
 */
package fox.core.security;

import fox.core.security.cipher.DefaultCipher;
import fox.core.security.cipher.RSACipher;
import fox.core.security.cipher.SM2Cipher;
import fox.core.security.cipher.SM4Cipher;

public class CipherFactory {
	/**
	 * Matching is exact and case-sensitive, so "sm4/ecb" or a null name falls through to
	 * DefaultCipher.
	 */
	public static ICipher get(String secAlgorithm, byte[] keyData) throws Exception {
		if("SM4/CBC".equals(secAlgorithm)) {
			SM4Cipher sm4 = new SM4Cipher();
			sm4.init(keyData, SM4Cipher.MODE_CBC);
			return sm4;
		} else if("SM4/ECB".equals(secAlgorithm)) {
			SM4Cipher sm4 = new SM4Cipher();
			sm4.init(keyData, SM4Cipher.MODE_ECB);
			return sm4;
		} else {
			return new DefaultCipher(secAlgorithm, keyData);
		}
	}
	
	public static ICipher get(String secAlgorithm, byte[] publicKey, byte[] privateKey) throws Exception {
		if("SM2".equals(secAlgorithm)){
			return new SM2Cipher(publicKey, privateKey);
		} else {
			return new RSACipher(publicKey, privateKey);
		}
	}
}

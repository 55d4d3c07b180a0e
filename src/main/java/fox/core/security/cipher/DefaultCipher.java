/*
 * Wraps a JCE Cipher for a transformation such as "AES/CBC/PKCS5Padding" and takes the key
 * algorithm from the text before the first slash. For CBC transformations the IV is the leading
 * bytes of the key itself. Each encrypt or decrypt re-initialises the one shared Cipher before
 * doFinal.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DefaultCipher implements ICipher {
	private Cipher cipher;
	
	private SecretKeySpec key;
	
	private IvParameterSpec iv;
	
	public DefaultCipher(String secAlgorithm, byte[] keyData) throws Exception {
		String keyAlgorithm = secAlgorithm;
		int pos = keyAlgorithm.indexOf("/");
		if(pos!=-1) {
			keyAlgorithm = keyAlgorithm.substring(0, pos);
		}
		key = new SecretKeySpec(keyData, keyAlgorithm);
		cipher = Cipher.getInstance(secAlgorithm);
		
		pos = secAlgorithm.toUpperCase().indexOf("CBC");
		if(pos != -1) {
			// The IV length matches the block size: 16 bytes for AES and 8 for any other key
			// algorithm. For example, "DESede/CBC/..." takes keyData[0..7].
			int codeSize = 16;
			if(!keyAlgorithm.equals("AES")) {
				codeSize = 8;
			}
		
			this.iv = new IvParameterSpec(keyData, 0, codeSize);
		}
	}
	
	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		if(this.iv!=null) {
			cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);	
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, this.key);
		}
		return cipher.doFinal(data);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		if(this.iv!=null) {
			cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);	
		} else {
			cipher.init(Cipher.DECRYPT_MODE, this.key);
		}
		return cipher.doFinal(data);
	}

}

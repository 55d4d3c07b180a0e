/*
 * Adapts SM4Util to ICipher in ECB or CBC mode. Key and mode are set by init() after construction,
 * and CipherFactory does that before returning the instance.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;
import fox.core.security.sm.SM4Util;

public class SM4Cipher implements ICipher {
	public final static int MODE_ECB = 1;
	
	public final static int MODE_CBC = 2;
	
	private byte[] secKey;
	
	private int secMode;

	public SM4Cipher() {
	}
	
	public void init(byte[] secKey, int secMode) {
		this.secKey = secKey;
		this.secMode = secMode;
	}
	
	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		// Any mode other than MODE_ECB takes the CBC path, including 0 when init() was never
		// called.
		if(this.secMode==MODE_ECB) {
			return SM4Util.encryptData_ECB(secKey, data);
		} else {
			return SM4Util.encryptData_CBC(secKey, data);
		}
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		if(this.secMode==MODE_ECB) {
			return SM4Util.decryptData_ECB(secKey, data);
		} else {
			return SM4Util.decryptData_CBC(secKey, data);
		}
	}

}

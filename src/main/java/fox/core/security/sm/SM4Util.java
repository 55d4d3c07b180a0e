/*
 * Encrypts and decrypts with SM4 in ECB or CBC mode through BouncyCastle's padded buffered cipher.
 * All four public calls build a fresh cipher and go through process, so no cipher state is shared
 * between calls.
 */
package fox.core.security.sm;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 with a 16-byte key and PKCS#7 padding. CBC takes the key as its IV, as DefaultCipher does.
 */
public class SM4Util {

	public static byte[] encryptData_ECB(byte[] key, byte[] data) throws Exception {
		return process(ecb(), true, new KeyParameter(key), data);
	}

	public static byte[] decryptData_ECB(byte[] key, byte[] data) throws Exception {
		return process(ecb(), false, new KeyParameter(key), data);
	}

	public static byte[] encryptData_CBC(byte[] key, byte[] data) throws Exception {
		// The IV is the first 16 bytes of the key array, so the key must be at least 16 bytes
		// long.
		return process(cbc(), true, new ParametersWithIV(new KeyParameter(key), key, 0, 16), data);
	}

	public static byte[] decryptData_CBC(byte[] key, byte[] data) throws Exception {
		return process(cbc(), false, new ParametersWithIV(new KeyParameter(key), key, 0, 16), data);
	}

	private static BufferedBlockCipher ecb() {
		return new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
	}

	private static BufferedBlockCipher cbc() {
		return new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
	}

	private static byte[] process(BufferedBlockCipher cipher, boolean encrypt, CipherParameters params, byte[] data)
			throws Exception {
		cipher.init(encrypt, params);
		// getOutputSize gives an upper bound. Encrypting 20 bytes reserves 32 and fills all 32,
		// while encrypting 16 bytes yields 32, one full block of padding. Decrypting those 32
		// bytes reserves 32, but doFinal strips the padding and len ends at 20.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		// The copy is only made when the padding made the buffer longer than the data written,
		// which happens on decryption.
		if(len == out.length) {
			return out;
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}

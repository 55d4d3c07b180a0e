/*
 * Encrypts with an X.509-encoded RSA public key and decrypts with a PKCS#8-encoded private key,
 * both parsed again on every call. Input longer than one RSA block is split into chunks, and the
 * per-chunk results are concatenated in order.
 */
package fox.core.security.cipher;

import fox.core.security.ICipher;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密、解密
 */
public class RSACipher implements ICipher {
	private byte[] publicKey;

	private byte[] privateKey;

	public RSACipher(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public byte[] encrypt(byte[] data) throws Exception {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec spec = new X509EncodedKeySpec(this.publicKey);
		RSAPublicKey pk = (RSAPublicKey) keyFactory.generatePublic(spec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pk);
		return rsaSplitCodec(cipher, Cipher.ENCRYPT_MODE, data, pk.getModulus().bitLength());
	}

	public byte[] decrypt(byte[] data) throws Exception {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(this.privateKey);
		RSAPrivateKey pk = (RSAPrivateKey) keyFactory.generatePrivate(spec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pk);
		return rsaSplitCodec(cipher, Cipher.DECRYPT_MODE, data, pk.getModulus().bitLength());
	}

	/**
	 * 超长加解密处理
	 * @param cipher Cipher
	 * @param opmode cipher设置的opmode
	 * @param data   数据，如果是解密的话并且需要反编码的话，先调用反编码方法后再传入数据
	 * @param keySize Key的Size
	 * @return 加密或解密后的数据
	 * */
	private static byte[] rsaSplitCodec(Cipher cipher,int opmode,byte[] data,int keySize) throws Exception {
		// With a 2048-bit key, decryption reads 256-byte blocks and encryption 245-byte blocks. So
		// 500 plaintext bytes go as 245, 245 and 10, each giving 256 bytes, 768 in all, and
		// decrypting those 768 yields three 256-byte blocks.
		int maxBlock = 0;
		//解密按整块处理，加密需为PKCS1填充预留11字节
		if(opmode == Cipher.DECRYPT_MODE){
			maxBlock = keySize / 8;
		}else{
			maxBlock = keySize / 8 - 11;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;
		byte[] buff;
		int i = 0;
		// Empty input skips the loop and returns an empty array.
		while(data.length > offSet){
			if(data.length-offSet > maxBlock){
				buff = cipher.doFinal(data,offSet,maxBlock);
			}else{
				buff = cipher.doFinal(data, offSet, data.length-offSet);
			}
			out.write(buff,0,buff.length);
			i++;
			// The offset is recomputed from the block count, so every chunk except the last is
			// exactly maxBlock bytes.
			offSet = i * maxBlock;
		}

		byte[] result = out.toByteArray();
		out.close();
		return result;
	}
}

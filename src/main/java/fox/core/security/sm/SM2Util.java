/*
 * Encrypts with an SM2 public key and decrypts with the matching private key, using BouncyCastle's
 * SM2Engine. It works on the shared DOMAIN, which SM2SM3Digest also reads. Both calls take and
 * return whole byte arrays.
 */
package fox.core.security.sm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 public-key encryption on the sm2p256v1 curve. The public key is X||Y (32 bytes each, as
 * SM2verify cuts it), the private key d big-endian; the ciphertext is C1||C2||C3.
 */
public class SM2Util {

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

	static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN());

	public static byte[] encrypt(byte[] publicKey, byte[] data) throws Exception {
		// Each coordinate is read as an unsigned big-endian number, so a leading byte of 0x80 or
		// more stays positive.
		BigInteger x = new BigInteger(1, SM2verify.SubByte(publicKey, 0, 32));
		BigInteger y = new BigInteger(1, SM2verify.SubByte(publicKey, 32, 32));
		ECPoint q = DOMAIN.getCurve().createPoint(x, y);
		SM2Engine engine = new SM2Engine();
		// A new SecureRandom supplies the random value for each call, so encrypting the same data
		// twice gives different ciphertexts.
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), new SecureRandom()));
		return engine.processBlock(data, 0, data.length);
	}

	public static byte[] decrypt(byte[] privateKey, byte[] data) throws Exception {
		SM2Engine engine = new SM2Engine();
		// processBlock throws when the ciphertext does not check out against this key.
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
		return engine.processBlock(data, 0, data.length);
	}
}

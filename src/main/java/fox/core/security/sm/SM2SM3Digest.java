package fox.core.security.sm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 with SM2's Z value: Za = SM3(ENTL || ID || a || b || xG || yG || xA || yA).
 */
public class SM2SM3Digest extends SM3Digest {

	/**
	 * Computes Za on a digest of its own, so this one is left as it was.
	 */
	public byte[] getSM2Za(byte[] x, byte[] y, byte[] userId) {
		SM3Digest digest = new SM3Digest();
		int len = userId.length * 8;
		digest.update((byte) (len >> 8 & 0xFF));
		digest.update((byte) (len & 0xFF));
		digest.update(userId, 0, userId.length);
		byte[][] params = {
				SM2Util.DOMAIN.getCurve().getA().getEncoded(),
				SM2Util.DOMAIN.getCurve().getB().getEncoded(),
				SM2Util.DOMAIN.getG().getAffineXCoord().getEncoded(),
				SM2Util.DOMAIN.getG().getAffineYCoord().getEncoded(),
				x,
				y
		};
		for (byte[] p : params) {
			digest.update(p, 0, p.length);
		}
		byte[] za = new byte[digest.getDigestSize()];
		digest.doFinal(za, 0);
		return za;
	}
}

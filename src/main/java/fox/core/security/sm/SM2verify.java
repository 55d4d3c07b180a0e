/*
 * Implements SM2 signing, signature checking and two-party key agreement on a prime-field curve
 * built with Bouncy Castle from six hex parameters. The constructor parses those parameters into a
 * curve, base point, domain parameters and a key-pair generator with its own SecureRandom; each
 * signing pass draws its ephemeral k and kG from that generator. The byte-level Sm2Sign and Verify
 * both hash Z (from the public key and the static userID) followed by the data with SM2SM3Digest,
 * so a signature only verifies under the same id. KeyExchange needs Init, then a Do* step, before
 * GetKey can stream derived key bytes.
 */
package fox.core.security.sm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * ecc_p and ecc_curve are static, so every constructor call overwrites the values that all
 * instances read.
 */
public class SM2verify {
	/**
	 * Picks the parameter array and, in Sm2Sign(md, ...), swaps the random k for a fixed one so
	 * the output repeats for equal input.
	 */
	public boolean sm2Test = false;
	
	/**
	 * Assigned only by main.
	 */
	public static SM2verify sM2verify = null;
	
	/**
	 * Builds a fresh object on every call; nothing is cached in sM2verify.
	 */
	public static SM2verify Instance() {
		return new SM2verify(false);
	}
	
	public static SM2verify InstanceTest() {
		return new SM2verify(true);
	};

	public static BigInteger userD = null;
	public static ECPoint userKey = null;
	
	/**
	 * The constructor reads entries by index in the order p, a, b, n, gx, gy; both arrays hold the
	 * same six strings.
	 */
	public static String[] sm2_test_param = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",	//p
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",	//a
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",	//b
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",	//n
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",	//gx
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",	//gy
	};
	

	public static String[] sm2_param = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",	//p
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",	//a
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",	//b
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",	//n
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",	//gx
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",	//gy
	};
	
	/**
	 * Points at one of the two static arrays rather than copying it.
	 */
	public String[] ecc_param;
	public BigInteger ecc_a;
	public BigInteger ecc_b;
	public BigInteger ecc_n;
	public BigInteger ecc_gx;
	public BigInteger ecc_gy;
	/**
	 * Shared by all instances; Verify builds its public-key field elements from it.
	 */
	public static BigInteger ecc_p;
	public ECFieldElement ecc_gx_fieldelement;
	public ECFieldElement ecc_gy_fieldelement;
	/**
	 * Shared by all instances; Sm2GetZ reads a and b from it.
	 */
	public static ECCurve ecc_curve;
	public ECPoint ecc_point_g;
	public ECDomainParameters ecc_bc_spec;
	public ECKeyPairGenerator ecc_key_pair_generator;

	/**
	 * With the three-argument ECDomainParameters, Bouncy Castle sets the cofactor to one, so the
	 * key exchange's getH() multiplies by 1.
	 */
	public SM2verify(boolean sm2Test)
	{
		this.sm2Test = sm2Test;
		
		if (sm2Test) {
			ecc_param = sm2_test_param;
		} else {
			ecc_param = sm2_param;
		}
	
		ecc_p = new BigInteger(ecc_param[0], 16);
		ecc_a = new BigInteger(ecc_param[1], 16);
		ecc_b = new BigInteger(ecc_param[2], 16);
		ecc_n = new BigInteger(ecc_param[3], 16);
		ecc_gx = new BigInteger(ecc_param[4], 16);
		ecc_gy = new BigInteger(ecc_param[5], 16);
	
		ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
		ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);
	
		ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
		ecc_point_g = new ECPoint.Fp(ecc_curve, ecc_gx_fieldelement, ecc_gy_fieldelement);
	
		ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);
		ECKeyGenerationParameters ecc_ecgenparam;
		// Each generateKeyPair call then returns a fresh private value d with its point d·G on
		// this curve.
		ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());
	
		ecc_key_pair_generator = new ECKeyPairGenerator();
		ecc_key_pair_generator.init(ecc_ecgenparam);
	}
	
	/**
	 * Hashes the id's bit length as two big-endian bytes, the id, a, b, gx, gy and the key's x and
	 * y. For an 11-byte id, len is 88, giving bytes 0x00 0x58. Only the low 16 bits survive: an
	 * 8192-byte id gives 65536, encoded as 0x00 0x00. A null id throws.
	 */
	public byte[] Sm2GetZ(byte[] userId, ECPoint userKey)
	{
		byte[] z = null;
		SM2SM3Digest digest = new SM2SM3Digest();

		// userId length
		int len = userId.length * 8;
		digest.update((byte) (len >> 8 & 0x00ff));
		digest.update((byte) (len & 0x00ff));

		// userId
		digest.update(userId, 0, userId.length);

		// a,b
		byte[] a = ecc_curve.getA().getEncoded();
		// Each field element encodes to a fixed width set by the field size, here 32 bytes for the
		// 256-bit p, so short values keep leading zeros.
		byte[] b = ecc_curve.getB().getEncoded();
		digest.update(a, 0, a.length);
		digest.update(b, 0, b.length);

		// gx, gy
		byte[] gx = ecc_gx_fieldelement.getEncoded();
		byte[] gy = ecc_gy_fieldelement.getEncoded();
		digest.update(gx, 0, gx.length);
		digest.update(gy, 0, gy.length);

		// x, y
		byte[] px = userKey.getX().getEncoded();
		byte[] py = userKey.getY().getEncoded();
		digest.update(px, 0, px.length);
		digest.update(py, 0, py.length);

		// Z
		z = new byte[digest.getDigestSize()];
		digest.doFinal(z, 0);

		return z;
	}

	/**
	 * Returns nothing; r and s go into sm2Result. e is md read as an unsigned big-endian number. s
	 * = (1 + d)^-1 · (k − r·d) mod n, and the loop restarts with a new k when r is 0, when r + k
	 * equals n, or when s is 0.
	 */
	public void Sm2Sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Result) {
		BigInteger e = new BigInteger(1, md);
		BigInteger k = null;
		ECPoint kp = null;
		BigInteger r = null;
		BigInteger s = null;

		do {

			if (!sm2Test) {
				// The inner loop runs exactly once because its condition is false.
				do {
					AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
					ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keypair.getPrivate();
					ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair.getPublic();
					k = ecpriv.getD();
					kp = ecpub.getQ();
				} while (false);
			} else {
				// Fixed k, so kG and the signature are identical for identical md and key.
				k = new BigInteger("6CB28D99385C175C94F94E934817663FC176D925DD72B727260DBAAE1FB2F96F", 16);
				kp = ecc_point_g.multiply(k);
			}

			// r
			r = e.add(kp.getX().toBigInteger()).mod(ecc_n);

			// continue inside do-while(true) goes back to the top and draws a new k.
			if (r.equals(BigInteger.ZERO) || r.add(k).equals(ecc_n)) {
				continue;
			}

			// modInverse throws ArithmeticException when d + 1 has no inverse mod n, as for d = n
			// − 1.
			BigInteger da_1 = userD.add(BigInteger.ONE);
			da_1 = da_1.modInverse(ecc_n);
			
			BigInteger rda = r.multiply(userD);
			
			BigInteger kr = k.subtract(rda);
			// BigInteger.mod never returns a negative result: with k = 5, r·d = 9 and n = 7, −4
			// mod 7 gives 3.
			kr =  kr.mod(ecc_n);
			
			s = da_1.multiply(kr).mod(ecc_n);
			
			if (!s.equals(BigInteger.ZERO)) {
				sm2Result.r = r;
				sm2Result.s = s;
				return;// [r,s]
			}
		} while (true);
	}

	/**
	 * The key is X then Y, 32 bytes each, with no prefix byte; rs is r then s. t = (r + s) mod n,
	 * and the check recomputes (e + x(s·G + t·P)) mod n and compares it with r.
	 */
	public boolean Verify(byte[] srcData, byte[] rs, byte[] userPub)
	{
		printHexString(rs);
		printHexString(srcData);

		// userPub needs at least 64 bytes or SubByte throws; any bytes past 64 are ignored.
		byte[] pubX = SubByte(userPub, 0, 32);
		printHexString(pubX);
		byte[] pubY = SubByte(userPub, 32, 32);
		printHexString(pubY);

		BigInteger bigIntX = new BigInteger(1, pubX);
		BigInteger bigIntY = new BigInteger(1, pubY);

		ECFieldElement.Fp P_X = new ECFieldElement.Fp(ecc_p, bigIntX);
		ECFieldElement.Fp P_Y = new ECFieldElement.Fp(ecc_p, bigIntY);
		ECPoint userkey = new ECPoint.Fp(ecc_curve, P_X, P_Y );

		SM2SM3Digest sm3Digest = new SM2SM3Digest();
		byte[] z = null;

		// Z uses the static userID, so a signature made with a different id will not match.
		z = sm3Digest.getSM2Za(pubX, pubY, userID);
		sm3Digest.update(z, 0, z.length);
		sm3Digest.update(srcData, 0, srcData.length);
		printHexString(srcData);
		byte[] md = new byte[32];
		sm3Digest.doFinal(md, 0);

		printHexString(md);

		// An odd length gives s the extra byte: 64 bytes split 32/32, 65 split 32/33.
		byte[] rsr = SubByte(rs, 0, rs.length / 2);
		
		byte[] rss = SubByte(rs, rsr.length, rs.length - rsr.length);

		BigInteger r = new BigInteger(1, rsr);
		BigInteger s = new BigInteger(1, rss);
		BigInteger e = new BigInteger(1, md);

		BigInteger t = r.add(s);
		t = t.mod(ecc_n);

		// A zero t is rejected before any point arithmetic.
		if (t.equals(BigInteger.ZERO))
		{
			return false;
		}

		BigInteger src_r = e.add(ecc_point_g.multiply(s).add(userkey.multiply(t)).getX().toBigInteger()).mod(ecc_n);

		return r.equals(src_r);
	}


	/**
	 * The one id that both the byte-level Sm2Sign and Verify hash into Z.
	 */
	static byte[] userID = "sm2.example".getBytes();

	/**
	 * privateKey is read as unsigned big-endian, so a leading 0x00 (as in main's 33-byte key) does
	 * not change the value. k is always random here, whatever sm2Test says. Returns Util.byteToHex
	 * of r and s packed into 64 bytes.
	 */
	public String Sm2Sign(byte[] srcData , byte[] userPub , byte[] privateKey)
	{
		SM2SM3Digest sm3Digest = new SM2SM3Digest();

		byte[] z = null;

		z = sm3Digest.getSM2Za(SubByte(userPub, 0, 32), SubByte(userPub, 32, 32), userID);
		sm3Digest.update(z, 0, z.length);
		sm3Digest.update(srcData, 0, srcData.length);

		byte[] md = new byte[32];
		sm3Digest.doFinal(md, 0);

		BigInteger e = new BigInteger(1, md);
		BigInteger dS = new BigInteger(1, privateKey);
		
		do
		{
			AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
			ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keypair.getPrivate();
			ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair.getPublic();
			BigInteger k = ecpriv.getD();
			ECPoint kp = ecpub.getQ();

			BigInteger r = e.add(kp.getX().toBigInteger());
			r = r.mod(ecc_n);

			if (r.equals(BigInteger.ZERO))
			{
				continue;
			}

			if (r.add(k).equals(ecc_n))
			{
				continue;
			}

			BigInteger dA_1 = dS.add(BigInteger.ONE);
			dA_1 = dA_1.modInverse(ecc_n);

			BigInteger rda = r.multiply(dS);

			BigInteger kr = k.subtract(rda);
			kr =  kr.mod(ecc_n);

			BigInteger s = dA_1.multiply(kr);
			s = s.mod(ecc_n);

			if (!s.equals(BigInteger.ZERO))
			{
				// toByteArray can give 33 bytes when the top bit is set, or fewer than 32. A
				// 33-byte r is copied from offset 1. A 31-byte r lands at rs[1..31] and rs[0]
				// stays zero.
				byte[] r64 = r.toByteArray();
				byte[] s64 = s.toByteArray();
				
				int rLen = 32;
				
				int sLen = 32;
				
				byte[] rs = new byte[rLen + sLen];

				// right-align r and s in their 32-byte slots
				int rCopy = Math.min(r64.length, rLen);
				int sCopy = Math.min(s64.length, sLen);
				System.arraycopy(r64, r64.length - rCopy, rs, rLen - rCopy, rCopy);
				System.arraycopy(s64, s64.length - sCopy, rs, rLen + sLen - sCopy, sCopy);
				r64 = r.toByteArray();
				s64 = s.toByteArray();
				// Every successful signature also prints r and s in hex to standard output.
				System.out.println("sssssss-------r" + r.toString(16));
				System.out.println("sssssss-------s" + s.toString(16));
				return Util.byteToHex(rs);
			}
		} while (true);

	}

	/**
	 * Copies input[startIndex .. startIndex+length−1]. Out-of-range indices throw
	 * ArrayIndexOutOfBoundsException, and length 0 returns an empty array.
	 */
	public static byte[] SubByte(byte[] input, int startIndex, int length) {
		byte[] bt = new byte[length];

		for (int i = 0; i < length; i++) {
			bt[i] = input[i + startIndex];
		}

		return bt;
	}

	/**
	 * bt1 comes first, followed by bt2.
	 */
	public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
		byte[] bt3 = new byte[bt1.length + bt2.length];

		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);

		return bt3;
	}

	/**
	 * Two uppercase hex digits per byte: 0x0A gives "0A" and 0xFF gives "FF". An empty array gives
	 * "".
	 */
	public static String printHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}

			sb.append(hex.toUpperCase());
		}

		return sb.toString();
	}

	/**
	 * Reads the first two bytes as an unsigned big-endian value: {0x01, 0x02} gives 258. Fewer
	 * than two bytes throws.
	 */
	public static int byteToInt2(byte[] b) {
		int s = 0;
		for (int i = 0; i < 2; i++) {
			s <<= 8;
			s |= b[i] & 0xff;
		}
		return s;
	}

	/**
	 * The signature printed here comes from a random k, so it changes on every run. The
	 * verification step checks a fixed signature against the same public key.
	 */
	public static void main(String[] args) {
		sM2verify = InstanceTest();

		System.out.println("签名：->");

		String st_User_Data = "123456";
		byte[] user_Data = st_User_Data.getBytes();
		
		byte[]userkey = Util.hexStringToBytes("1A1AD39550992BDA8DE53A52C4CF10DCB7B24D8C6B8B9E33E9FFD74DA57BCD3DEB8890E67781E418E49A97F71963D3C7070421362B09CD4A193AA4D60FD5E5E9");

		byte[] private_key =Util.hexStringToBytes("00E54BB67006C55EF1BD0E9B7AA1E43A1EEB7CE978A8058F8522845421E63FC94C");
		String signstr = sM2verify.Sm2Sign(user_Data, userkey, private_key);
		System.out.println("签名结果：->" + signstr);
		
		System.out.println("验签：->");
		boolean result = sM2verify.Verify(
				user_Data, 
				Util.hexStringToBytes("68c14b5b77cf4a078fb9b352c5a2133adebbb7901d45402d927dd6a34bf12fbf4fb84c070965a5525138449f4f147e681a6e1d613ae1017455a86ca9c2ee717e"),
				Util.hexStringToBytes("1A1AD39550992BDA8DE53A52C4CF10DCB7B24D8C6B8B9E33E9FFD74DA57BCD3DEB8890E67781E418E49A97F71963D3C7070421362B09CD4A193AA4D60FD5E5E9"));
		
		System.out.println("" + result);
	}
	
	/**
	 * A mutable holder. r and s come from Sm2Sign(md, ...), keyra and keyrb are the ephemeral
	 * points, and sa, sb, s1, s2 are the confirmation hashes from the key exchange.
	 */
	public class SM2Result
	{
		public BigInteger r;
		public BigInteger s;
		public BigInteger R;
		public byte[] sa;
		public byte[] sb;
		public byte[] s1;
		public byte[] s2;
		public ECPoint keyra;
		public ECPoint keyrb;

	};

	/**
	 * Inner, non-static class, so it is created through an SM2verify instance. It holds one
	 * party's long-term d and P plus an ephemeral pair, and later the key-stream state.
	 */
	public class KeyExchange
	{
		private SM2verify sM2verify;
		private BigInteger userD;
		
		private ECPoint userKey;

		/**
		 * n has 256 bits, so w = 256/2 − 1 = 127. _2w is 2^127 and _2w_1 = 2^127 − 1 masks the low
		 * 127 bits, giving x̄ = 2^127 + (x & mask).
		 */
		public void Init(SM2verify ecc, BigInteger dB, ECPoint PB)
		{
			this.sM2verify = ecc;
			this.userD = dB;
			this.userKey = PB;

			AsymmetricCipherKeyPair keypair = ecc.ecc_key_pair_generator.generateKeyPair();
			// Generate the ephemeral key pair
			ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keypair.getPrivate();
			ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair.getPublic();
			this.rD = ecpriv.getD();
			this.rKey = ecpub.getQ();

			int w = this.sM2verify.ecc_n.bitLength() / 2 - 1;
			this._2w = (BigInteger.ONE.shiftLeft(w));
			this._2w_1 = (_2w.subtract( BigInteger.ONE));
		}

		// Just for test
		public void Init_test_a(SM2verify ecc, BigInteger dB, ECPoint PB)
		{
			this.Init(ecc, dB, PB);
			this.rD = new BigInteger("83A2C9C8B96E5AF70BD480B472409A9A327257F1EBB73F5B073354B248668563", 16);
			this.rKey = ecc.ecc_point_g.multiply(rD);
		}

		// Just for test
		public void Init_test_b(SM2verify ecc, BigInteger dA, ECPoint PA)
		{
			this.Init(ecc, dA, PA);
			this.rD = new BigInteger("33FE21940342161C55619C4A0C060293D543C80AF19748CE176D83477DE71C80", 16);
			this.rKey = ecc.ecc_point_g.multiply(rD);
		}

		/**
		 * Only copies rKey, so Init must have run or keyra is set to null.
		 */
		public void DoA_1_3(SM2Result sm2_result)
		{
			sm2_result.keyra = this.rKey;
		}

		/**
		 * Responder side. tB = (dB + x̄·rB) mod n, and V = h·tB·(PA + x̄a·RA). If V is infinity it
		 * returns early, leaving sb and s2 null; callers detect failure that way. A null id leaves
		 * that party's Z out of every hash.
		 */
		public void DoB_1_10(byte[] userA_id, byte[] userB_id, ECPoint userA_key, ECPoint keyRa, SM2Result sm2_result)
		{
			sm2_result.keyrb = this.rKey;
			sm2_result.sb = null;
			sm2_result.s2 = null;

			byte[] ZA = null;
			byte[] ZB = null;
			BigInteger x1_ = null;
			BigInteger h = null;
			BigInteger bigIntTB = null;
			ECPoint keyVB = null;
			ECPoint keyUB = null;

			if (userA_id != null)
			{
				ZA = this.sM2verify.Sm2GetZ(userA_id, userA_key);
			}

			if (userB_id != null)
			{
				ZB = this.sM2verify.Sm2GetZ(userB_id, this.userKey);
			}

			x1_ = _2w.add(this.rKey.getX().toBigInteger().and(_2w_1));

			bigIntTB = this.userD.add(this.rD.multiply(x1_)).mod(this.sM2verify.ecc_n);
			h = this.sM2verify.ecc_bc_spec.getH();

			// x̄ of A's ephemeral point is computed inline with the same mask as x1_.
			keyVB = userA_key.add(keyRa.multiply(_2w.add(keyRa.getX().toBigInteger().and(_2w_1))));
			keyUB = keyVB.multiply(bigIntTB.multiply(h));

			if (keyUB.isInfinity())
			{
				return;
			}
			
			this.sm3keybase = new SM2SM3Digest();
			byte[] x1x1 = keyUB.getX().getEncoded();
			this.sm3keybase.update(x1x1, 0, x1x1.length  );
			byte[] y1y1 = keyUB.getY().getEncoded();
			this.sm3keybase.update(y1y1, 0, y1y1.length );
			if (ZA != null) {
				this.sm3keybase.update(ZA, 0, ZA.length);
			}
			if (ZB != null) {
				this.sm3keybase.update(ZB, 0, ZB.length);
			}

			// The counter starts at 1 and the block buffer holds one 32-byte digest output.
			this.ct = 0x00000001;
			this.key = new byte[ 256 / 8 ];
			this.keyOff = 0;

			// Fills the first block so GetKey can read at once.
			this.NextKey();

			// Inner hash over x of the shared point, Z_A, Z_B and both ephemeral points
			byte[] inner_hash = new byte[256 / 8];
			byte[] sa = new byte[256 / 8];
			byte[] sb = new byte[256 / 8];
			SM2SM3Digest sm3sa = new SM2SM3Digest();

			byte[] x1 = keyUB.getX().getEncoded();
			sm3sa.update(x1, 0, x1.length);
			if (ZA != null) {
				sm3sa.update(ZA, 0, ZA.length);
			}
			if (ZB != null) {
				sm3sa.update(ZB, 0, ZB.length);
			}
			x1 = keyRa.getX().getEncoded();
			sm3sa.update(x1, 0, x1.length);
			byte[] y1 = keyRa.getY().getEncoded();
			sm3sa.update(y1, 0, y1.length);
			x1 = this.rKey.getX().getEncoded();
			sm3sa.update(x1, 0, x1.length);
			y1 = this.rKey.getY().getEncoded();
			sm3sa.update(y1, 0, y1.length);
			sm3sa.doFinal(inner_hash, 0);

			// reset lets the same digest object compute the two tagged hashes.
			sm3sa.reset();
			// Tag 0x02 yields sb; tag 0x03 below yields s2. The initiator makes the same two
			// values as s1 and sa, and comparing them is left to the caller.
			sm3sa.update((byte) 0x02);
			x1 = keyUB.getY().getEncoded(); // y_U
			sm3sa.update(x1, 0, x1.length);
			sm3sa.update(inner_hash, 0, inner_hash.length);
			sm3sa.doFinal(sb, 0);

			sm3sa.reset();
			sm3sa.update((byte) 0x03);
			x1 = keyUB.getY().getEncoded();   // y_U
			sm3sa.update(x1, 0, x1.length);
			sm3sa.update(inner_hash, 0, inner_hash.length);
			sm3sa.doFinal(sa, 0);

			sm2_result.s2 = sa;
			sm2_result.sb = sb;

		}

		/**
		 * Initiator side, mirroring DoB_1_10 with roles swapped. tA = (dA + x̄1·rA) mod n and U =
		 * h·tA·(PB + x̄2·RB). On infinity it returns with sa and s1 still null.
		 */
		public void DoA_4_10(byte[] userA_id, byte[] userB_id, ECPoint userB_key, ECPoint keyRb, SM2Result sm2_result)
		{
			sm2_result.keyra = this.rKey;

			sm2_result.sa = null;
			sm2_result.s1 = null;

			byte[] ZA = null;
			byte[] ZB = null;
			BigInteger x1_ = null;
			BigInteger x2_ = null;
			BigInteger bigIntTA = null;
			ECPoint keyVB = null;
			ECPoint keyUA = null;

			if (userA_id != null)
			{
				ZA = this.sM2verify.Sm2GetZ(userA_id, this.userKey);
			}
			if (userB_id != null)
			{
				ZB = this.sM2verify.Sm2GetZ(userB_id, userB_key);
			}

			x1_ = this._2w.add(this.rKey.getX().toBigInteger().and(this._2w_1));
			x2_ = this._2w.add(keyRb.getX().toBigInteger().and(this._2w_1));

			bigIntTA = this.userD.add(this.rD.multiply(x1_)).mod(this.sM2verify.ecc_n);
			BigInteger h = this.sM2verify.ecc_bc_spec.getH();

			keyVB = userB_key.add(keyRb.multiply(x2_));
			keyUA = keyVB.multiply(bigIntTA.multiply(h));

			if (keyUA.isInfinity()) return;
			
			SM2SM3Digest sm3err =  new SM2SM3Digest();
			byte[] x1x1 = keyUA.getX().getEncoded();
			sm3err.update(x1x1, 0, x1x1.length  );
			byte[] y1y1 = keyUA.getY().getEncoded();
			sm3err.update(y1y1, 0, y1y1.length );
			if (ZA != null) {
				sm3err.update(ZA, 0, ZA.length);
			}
			if (ZB != null) {
				sm3err.update(ZB, 0, ZB.length);
			}

			
			// Rebuilt on every call, so a second exchange resets the key stream to counter 1.
			this.sm3keybase = new SM2SM3Digest();
			x1x1 = keyUA.getX().getEncoded();
			this.sm3keybase.update(x1x1, 0, x1x1.length  );
			y1y1 = keyUA.getY().getEncoded();
			this.sm3keybase.update(y1y1, 0, y1y1.length );
			if (ZA != null) {
				this.sm3keybase.update(ZA, 0, ZA.length);
			}
			if (ZB != null) {
				this.sm3keybase.update(ZB, 0, ZB.length);
			}

			this.ct = 0x00000001;
			this.key = new byte[256 / 8];
			this.keyOff = 0;

			this.NextKey();

			// Inner hash over x of the shared point, Z_A, Z_B and the ephemeral points
			byte[] inner_hash = new byte[256 / 8];
			byte[] sa = new byte[256 / 8];
			byte[] sb = new byte[256 / 8];
			SM2SM3Digest sm3sa = new SM2SM3Digest();

			byte[] x1 = keyUA.getX().getEncoded();
			sm3sa.update(x1, 0, x1.length);
			if (ZA != null) {
				sm3sa.update(ZA, 0, ZA.length);
			}
			if (ZB != null) {
				sm3sa.update(ZB, 0, ZB.length);
			}
			x1 = this.rKey.getX().getEncoded();
			sm3sa.update(x1, 0, x1.length);
			byte[] y1 = this.rKey.getY().getEncoded();
			sm3sa.update(y1, 0, y1.length);
			y1 = keyRb.getX().getEncoded();
			sm3sa.update(y1, 0, y1.length);
			y1 = keyRb.getY().getEncoded();
			sm3sa.update(y1, 0, y1.length);
			sm3sa.doFinal(inner_hash, 0);

			sm3sa.reset();
			sm3sa.update((byte) 0x03);
			x1 = keyUA.getY().getEncoded(); // y_U
			sm3sa.update(x1, 0, x1.length);
			sm3sa.update(inner_hash, 0, inner_hash.length);
			sm3sa.doFinal(sa, 0);

			sm3sa.reset();
			sm3sa.update((byte) 0x02);
			x1 = keyUA.getY().getEncoded();   // y_U
			sm3sa.update(x1, 0, x1.length);
			sm3sa.update(inner_hash, 0, inner_hash.length);
			sm3sa.doFinal(sb, 0);

			sm2_result.s1 = sb;
			sm2_result.sa = sa;
		}

		/**
		 * The ephemeral private scalar and its point rD·G, set by Init or replaced by the test
		 * initializers.
		 */
		private BigInteger rD;
		private ECPoint rKey;

		BigInteger _2w;
		BigInteger _2w_1;

		// SM3 key base
		SM2SM3Digest sm3keybase = null;

		// SM3 key
		private int ct = 1;
		private byte[] key = null;
		private int keyOff = 0;

		/**
		 * Fills out with derived key bytes.
		 * @param out
		 */
		public void GetKey(byte[] out)
		{
			for (int i = 0; i < out.length; i++)
			{
				if (keyOff == key.length)
				{
					NextKey();
				}
				out[i] = key[keyOff++];
			}
		}
		
		/**
		 * Block i is the digest of base‖ct, with ct as four big-endian bytes (1 gives 00 00 00
		 * 01). ct is incremented after each block.
		 */
		private void NextKey()
		{
			SM2SM3Digest digest = new SM2SM3Digest();
			digest.reset(this.sm3keybase);

			digest.update((byte) (ct >> 24 & 0xff));
			digest.update((byte) (ct >> 16 & 0xff));
			digest.update((byte) (ct >> 8 & 0xff));
			digest.update((byte) (ct & 0xff));

			digest.doFinal(key, 0);
			keyOff = 0;
			ct++;
		}

	}
}

/*
 * Exercises the preference, cipher and security plugins through Start.exec, and the SM2 and RSA
 * helpers directly. call() returns exec's immediate result as JSON. For cipher and security the
 * plugin's own {code, message, data} sits under "data", which hexOf unwraps after checking code 0.
 * The SM2 key-exchange test pairs the app's code with itself and with Bouncy Castle's
 * SM2KeyExchange.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fox.core.security.CipherFactory;
import fox.core.security.ICipher;
import fox.core.security.IllegalPasswordException;
import fox.core.security.SecurityManager;
import fox.core.security.sm.SM2verify;
import fox.core.security.sm.SM4Util;
import fox.core.util.ByteUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.json.JSONObject;
import org.junit.Test;

public class PluginsTest extends AppTest {

    private static JSONObject call(String service, String action, String args) throws Exception {
        // Empty callback id; the script list is thrown away, so only the immediate result counts.
        return new JSONObject(Start.exec(service, action, args, "", new ArrayList<String>()));
    }

    private static String hexOf(String service, String action, String args) throws Exception {
        JSONObject result = call(service, action, args).getJSONObject("data");
        assertEquals(0, result.getInt("code"));
        return result.getString("data");
    }

    @Test
    public void preferencesAreStoredAndReadAfterARestart() throws Exception {
        launch();

        // set takes [file, key, value]; destroy and launch again so the value must come from
        // storage.
        call("preference", "set", "[\"app\",\"theme\",\"dark\"]");
        destroy();
        launch();

        // get's third element is the default: an unset key answers it, as "none" shows.
        assertEquals("dark", call("preference", "get", "[\"app\",\"theme\",\"\"]").getString("data"));
        assertEquals("none", call("preference", "get", "[\"app\",\"font\",\"none\"]").getString("data"));
    }

    @Test
    public void cipherEncryptsWithTheCallersAlgorithmAndKey() throws Exception {
        launch();

        // Fixed expected outputs for this key and text, so any change in how the plugin keys or
        // pads data breaks them.
        assertEquals("cc9682355a4199b7fa2c22b081567cbd",
                hexOf("cipher", "encrypt", "[\"SM4/ECB\",\"1234567890abcdef\",\"hello\"]"));
        assertEquals("7e6347a62a0a976373e79b1bd586363d",
                hexOf("cipher", "encrypt", "[\"AES/CBC/PKCS5Padding\",\"1234567890abcdef\",\"hello\"]"));
        // Round trip with non-ASCII text; decrypt answers the plaintext under data.
        String cbc = hexOf("cipher", "encrypt", "[\"SM4/CBC\",\"1234567890abcdef\",\"hello, 世界\"]");
        assertEquals("hello, 世界", hexOf("cipher", "decrypt", "[\"SM4/CBC\",\"1234567890abcdef\",\"" + cbc + "\"]"));

        // A key too short for AES answers code 2 with a non-empty message.
        JSONObject wrongKey = call("cipher", "encrypt", "[\"AES/CBC/PKCS5Padding\",\"short\",\"hello\"]").getJSONObject("data");
        assertEquals(2, wrongKey.getInt("code"));
        assertFalse(wrongKey.getString("message").isEmpty());

        List<String> scripts = new ArrayList<String>();
        // An unknown algorithm and non-hex input are answered through callback scripts; the third
        // callback argument is "2", matching code 2.
        Start.exec("cipher", "encrypt", "[\"NOSUCH/CBC\",\"1234567890abcdef\",\"hello\"]", "e1", scripts);
        Start.exec("cipher", "decrypt", "[\"SM4/ECB\",\"1234567890abcdef\",\"not hex\"]", "d1", scripts);
        assertEquals(2, scripts.size());
        for (String script : scripts) {
            assertEquals("2", callbackArgs(script).getString(2));
            assertEquals(2, answerOf(script).getInt("code"));
        }
    }

    @Test
    public void securityUsesTheMasterKeyUntilAnotherIsSet() throws Exception {
        Activity activity = launch();

        // Round trip under the master key in use before any other is set.
        String hex = hexOf("security", "encrypt", "[\"secret\"]");
        assertEquals("secret", hexOf("security", "decrypt", "[\"" + hex + "\"]"));

        String zmk = "00112233445566778899aabbccddeeff";
        // After setZMK, output equals SM4 ECB of the UTF-8 text under the hex-decoded key, and the
        // key is stored in the "fox.core.security" preferences as "zmk".
        SecurityManager.getInstance().setZMK(zmk);
        String again = hexOf("security", "encrypt", "[\"secret\"]");
        assertNotEquals(hex, again);
        assertEquals(ByteUtil.bytes2Hex(SM4Util.encryptData_ECB(ByteUtil.hex2Bytes(zmk), "secret".getBytes("UTF-8"))), again);
        assertEquals(zmk, activity.getSharedPreferences("fox.core.security", 0).getString("zmk", ""));
        try {
            // A key that is not hex must raise IllegalPasswordException.
            SecurityManager.getInstance().setZMK("not hex");
            throw new AssertionError("a key that is not hex was taken");
        } catch (IllegalPasswordException expected) {
        }
    }

    @Test
    public void sm2AndRsaCiphersRoundTripAndSm2SignaturesVerify() throws Exception {
        SM2verify sm2 = SM2verify.Instance();
        AsymmetricCipherKeyPair pair = sm2.ecc_key_pair_generator.generateKeyPair();
        // 64 bytes: x then y, 32 bytes each, the field length of SM2's 256-bit curve.
        byte[] publicKey = new byte[64];
        byte[] x = ((ECPublicKeyParameters) pair.getPublic()).getQ().getAffineXCoord().getEncoded();
        byte[] y = ((ECPublicKeyParameters) pair.getPublic()).getQ().getAffineYCoord().getEncoded();
        System.arraycopy(x, 0, publicKey, 0, 32);
        System.arraycopy(y, 0, publicKey, 32, 32);
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        byte[] privateKey = d.toByteArray();
        byte[] data = "a message for SM2".getBytes("UTF-8");

        ICipher cipher = CipherFactory.get("SM2", publicKey, privateKey);
        assertArrayEquals(data, cipher.decrypt(cipher.encrypt(data)));

        // Sm2Sign returns hex; the signature verifies for the signed data and not for other data.
        byte[] signature = ByteUtil.hex2Bytes(sm2.Sm2Sign(data, publicKey, privateKey));
        assertTrue(sm2.Verify(data, signature, publicKey));
        assertFalse(sm2.Verify("another message".getBytes("UTF-8"), signature, publicKey));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair rsa = generator.generateKeyPair();
        // Standard Java encodings of the keys: X.509 for the public key and PKCS#8 for the private
        // key.
        ICipher rsaCipher = CipherFactory.get("RSA", rsa.getPublic().getEncoded(), rsa.getPrivate().getEncoded());
        // 300 bytes exceed one 128-byte block of a 1024-bit key, so the round trip only passes if
        // the cipher handles several blocks.
        byte[] longData = new byte[300];
        new java.util.Random(7).nextBytes(longData);
        assertArrayEquals(longData, rsaCipher.decrypt(rsaCipher.encrypt(longData)));
    }

    @Test
    public void sm2KeyExchangeGivesBothSidesTheStandardsKeyAndConfirmations() throws Exception {
        SM2verify sm2 = SM2verify.Instance();
        AsymmetricCipherKeyPair a = sm2.ecc_key_pair_generator.generateKeyPair();
        AsymmetricCipherKeyPair b = sm2.ecc_key_pair_generator.generateKeyPair();
        ECPublicKeyParameters pA = (ECPublicKeyParameters) a.getPublic();
        ECPublicKeyParameters pB = (ECPublicKeyParameters) b.getPublic();
        byte[] idA = "ALICE123@YAHOO.COM".getBytes("UTF-8");
        byte[] idB = "BILL456@YAHOO.COM".getBytes("UTF-8");

        // This code on both sides agrees, with the users' ids and without (no Z then)
        SM2verify.KeyExchange initiator = sm2.new KeyExchange();
        SM2verify.KeyExchange responder = sm2.new KeyExchange();
        SM2verify.SM2Result atA = sm2.new SM2Result();
        SM2verify.SM2Result atB = sm2.new SM2Result();
        // 48 bytes make 384 bits, the length also asked of Bouncy Castle below.
        byte[] keyA = new byte[48];
        byte[] keyB = new byte[48];
        // Null ids and real ids. Each pass re-Inits both sides and runs A steps 1-3, B steps 1-10
        // on A's point, then A steps 4-10 on B's point. Keys must match, B's sb must equal A's s1,
        // and A's sa must equal B's s2.
        for (byte[][] ids : new byte[][][] {{null, null}, {idA, idB}}) {
            initiator.Init(sm2, ((ECPrivateKeyParameters) a.getPrivate()).getD(), pA.getQ());
            responder.Init(sm2, ((ECPrivateKeyParameters) b.getPrivate()).getD(), pB.getQ());
            initiator.DoA_1_3(atA);
            responder.DoB_1_10(ids[0], ids[1], pA.getQ(), atA.keyra, atB);
            initiator.DoA_4_10(ids[0], ids[1], pB.getQ(), atB.keyrb, atA);
            initiator.GetKey(keyA);
            responder.GetKey(keyB);
            assertArrayEquals(keyB, keyA);
            assertArrayEquals(atB.sb, atA.s1);
            assertArrayEquals(atA.sa, atB.s2);
        }

        // Bouncy Castle's initiator, with A's static key, and this code's responder
        SM2KeyExchange other = new SM2KeyExchange();
        // true marks the initiator, with A's static key and a fresh ephemeral key.
        SM2KeyExchangePrivateParameters own = new SM2KeyExchangePrivateParameters(true,
                (ECPrivateKeyParameters) a.getPrivate(), (ECPrivateKeyParameters) sm2.ecc_key_pair_generator.generateKeyPair().getPrivate());
        other.init(new ParametersWithID(own, idA));
        responder.Init(sm2, ((ECPrivateKeyParameters) b.getPrivate()).getD(), pB.getQ());
        // The responder takes Bouncy Castle's ephemeral point in place of atA.keyra.
        responder.DoB_1_10(idA, idB, pA.getQ(), own.getEphemeralPublicPoint(), atB);
        // Given the responder's confirmation sb, Bouncy Castle returns the 384-bit key and its own
        // confirmation, which must equal keyB and atB.s2.
        byte[][] agreed = other.calculateKeyWithConfirmation(384, atB.sb, new ParametersWithID(
                new SM2KeyExchangePublicParameters(pB, new ECPublicKeyParameters(atB.keyrb, sm2.ecc_bc_spec)), idB));
        responder.GetKey(keyB);
        assertArrayEquals(agreed[0], keyB);
        assertArrayEquals(agreed[1], atB.s2);
        // Fresh ephemeral keys make this key differ from the last pass's keyA.
        assertFalse(Arrays.equals(keyA, keyB));
    }
}

/*
 * Encrypts or decrypts a whole byte array in one call; either may throw.
 */
package fox.core.security;

public interface ICipher {

	byte[] encrypt(byte[] data) throws Exception;

	byte[] decrypt(byte[] data) throws Exception;
}

/*
 * Process-wide singleton holding the cipher algorithm name, the master key zmk and the set of
 * enabled scopes. Algorithm and key persist in the main activity's private SharedPreferences, and
 * the key falls back to keyFromJNI() when none is stored. Ciphers come from CipherFactory, either
 * with zmk (getPublicCipher) or with a supplied key, and contains() reports whether a scope is on.
 */
package fox.core.security;

import android.content.Context;
import android.content.SharedPreferences;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.util.ByteUtil;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityManager {
	private final static String mark = "fox.core.security";
	
	private static Logger logger;
	
	static {
		// The library must load before the instance is built, because the constructor calls the
		// native keyFromJNI.
		System.loadLibrary("native-security-lib");
		logger =  LoggerFactory.getLogger(SecurityManager.class);
		// instance is declared below with no initializer, so this assignment is not overwritten.
		instance = new SecurityManager();
	}
	
	private static SecurityManager instance;
	
	/**
	 * The constructor always replaces this with the stored value, whose default is SM4/ECB.
	 */
	private String algorithm = "AES/CBC/PKCS5Padding";
	
	private Set<String> scopes = new HashSet<String>();
	
	private byte[] zmk;

	private SecurityManager() {
		SharedPreferences prefs = getPreferences();
		this.algorithm = prefs.getString("algorithm", "SM4/ECB");
		try {
			// keyFromJNI() runs as the default argument even when a stored key exists.
			this.zmk = ByteUtil.hex2Bytes(prefs.getString("zmk", keyFromJNI()));
		
			String defValue = FXPlatform.getInstance().getMainActivity().getResources().getString(R.string.fox_core_security_scopes);
			String scopeStr = ConfigPreference.getInstance().getString("security", "scopes", defValue);
			int len = scopeStr.length();
			// Strips one surrounding bracket pair, so "[IO,NET]" becomes "IO,NET". An empty string
			// throws at charAt(0) and is caught below, leaving scopes empty.
			if(scopeStr.charAt(0)=='[' && scopeStr.charAt(len-1)==']') {
				scopeStr = scopeStr.substring(1, len-1);
			}
			String[] scopes = StringUtil.split(scopeStr, ",");
			for(int i=0; i<scopes.length; i++) {
				// Entries are upper-cased but not trimmed, which is why contains() upper-cases
				// before looking up.
				this.scopes.add(scopes[i].toUpperCase());
			}
		} catch(Exception e) {
			// A failure skips the remaining steps, so zmk can stay null and scopes partly filled.
			logger.error(e.getMessage(), e);
		}
	}
	
	public static SecurityManager getInstance() {
		return instance;
	}
	
	private SharedPreferences getPreferences() {
		return FXPlatform.getInstance().getMainActivity().getSharedPreferences(mark, Context.MODE_PRIVATE);
	}
	
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
		SharedPreferences prefs = getPreferences();
		prefs.edit().putString("algorithm", algorithm).apply();
	}
	
	/**
	 * A key that fails hex parsing throws IllegalPasswordException and leaves both the field and
	 * the stored value unchanged.
	 */
	public void setZMK(String zmk) throws IllegalPasswordException {
		try {
			this.zmk = ByteUtil.hex2Bytes(zmk);
		} catch(Exception e) {
			throw new IllegalPasswordException(e.getMessage(), e);
		}
		SharedPreferences prefs = getPreferences();
		prefs.edit().putString("zmk", zmk).apply();
	}
	
	public ICipher getPublicCipher() throws Exception {
		return CipherFactory.get(algorithm, this.zmk);
	}
	
	public ICipher getCipher(String keydata) throws Exception {
		return getCipher(ByteUtil.hex2Bytes(keydata));
	}
	
	public ICipher getCipher(SecKeyPair pair) throws Exception {
		return getCipher(pair.getKey());
	}
	
	public ICipher getCipher(byte[] keydata) throws Exception {
		return CipherFactory.get(algorithm, keydata);
	}
	
	public boolean contains(String scope) {
		scope = scope.toUpperCase();
		return scopes.contains(scope);
	}

	public boolean contains(SecurityScope scope) {
		return contains(scope.name());
	}
	
	public native String keyFromJNI();
}

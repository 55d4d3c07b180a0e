/*
 * Encrypts and decrypts text for JavaScript with a cipher chosen by algorithm name and key,
 * exchanging ciphertext as hex. Both methods build a code/message/data JSON result. They either
 * return it directly or, when the call is asynchronous, deliver it through the plugin callback and
 * return an empty object.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.security.CipherFactory;
import fox.core.util.ByteUtil;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(CipherProxy.class);
	
	/**
	 * Charset for plaintext in both directions; keys are encoded separately as GBK.
	 */
	private String encoding = "UTF-8";
	
	/**
	 * data is stored as its string form, and a null message or data becomes ""; if building the
	 * object fails, an empty object is returned.
	 */
	private JSONObject createJsonResult(int code, String message, Object data) {
		try {
			JSONObject result = new JSONObject();
			result.put("code", code);
			result.put("message", message == null ? "" : message);
			result.put("data", data == null ? "" : data.toString());
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return new JSONObject();
	}
	
	/**
	 * Encrypts the source text with the given algorithm and key and returns
	 * the result as a hex string.
	 */
	@JavascriptInterface
	public JSONObject encrypt(String algorithm, String key, String source) {
		// Read before the work so the same mode decides both the success path and the error path.
		boolean async = isAsync();
		try {
			// A null key or source throws here and ends in the error result.
			byte[] data = CipherFactory.get(algorithm, key.getBytes("GBK")).encrypt(source.getBytes(encoding));
			String dataResult = ByteUtil.bytes2Hex(data);
			JSONObject jsonResult = createJsonResult(ICallback.SUCCESS, "", dataResult);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonResult);
				return new JSONObject();
			}
			return jsonResult;
		} catch (Exception e) {
			String message = e.getMessage();
			logger.error(message, e);
			JSONObject errorResult = createJsonResult(ICallback.ERROR, message, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, errorResult);
				return new JSONObject();
			}
			return errorResult;
		}
	}
	
	@JavascriptInterface
	public JSONObject decrypt(String algorithm, String key, String encryptedHexString) {
		boolean async = isAsync();
		try {
			// Reverse of encrypt: hex to bytes, decrypt, then decode as UTF-8.
			byte[] encrypted = ByteUtil.hex2Bytes(encryptedHexString);
			byte[] decrypted = CipherFactory.get(algorithm, key.getBytes("GBK")).decrypt(encrypted);
			String source = new String(decrypted, encoding);
			JSONObject jsonResult = createJsonResult(ICallback.SUCCESS, "", source);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonResult);
				return new JSONObject();
			}
			return jsonResult;
		} catch (Exception e) {
			String message = e.getMessage();
			logger.error(message, e);
			JSONObject errorResult = createJsonResult(ICallback.ERROR, message, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, errorResult);
				return new JSONObject();
			}
			return errorResult;
		}
	}
}

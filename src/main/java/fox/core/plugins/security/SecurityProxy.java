/*
 * Encrypts and decrypts text for JavaScript with the public cipher from the app's security
 * manager, passing ciphertext as hex and plaintext as UTF-8. Results use JsonResult's
 * code/message/data shape. They go back either as the return value or, for asynchronous calls,
 * through the plugin callback with an empty object returned.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.util.ByteUtil;
import fox.core.util.JsonResult;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityProxy extends FXProxy {

	private static Logger logger = LoggerFactory
			.getLogger(SecurityProxy.class);

	private String encoding = "UTF-8";

	@JavascriptInterface
	public JSONObject encrypt(String source) {
		boolean async = isAsync();
		try {
			// Fully qualified because java.lang.SecurityManager is imported implicitly and would
			// otherwise be the type named.
			byte[] encrypted = fox.core.security.SecurityManager.getInstance().getPublicCipher()
					.encrypt(source.getBytes(this.encoding));
			String hex = ByteUtil.bytes2Hex(encrypted);
			JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", hex);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, result);
				// In async mode the caller gets its result only through the callback; the returned
				// empty object carries nothing.
				return new JSONObject();
			}
			return result;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			JSONObject result = JsonResult.wrap(ICallback.ERROR, errorMessage, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, result);
				return new JSONObject();
			}
			return result;
		}

	}

	@JavascriptInterface
	public JSONObject decrypt(String encryptedHexString) {
		boolean async = isAsync();
		try {
			byte[] encrypted = ByteUtil.hex2Bytes(encryptedHexString);
			byte[] decrypted = fox.core.security.SecurityManager.getInstance().getPublicCipher()
					.decrypt(encrypted);
			String source = new String(decrypted, this.encoding);
			JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", source);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, result);
				return new JSONObject();
			}
			return result;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			// The exception message may be null and is passed to JsonResult.wrap as it is.
			JSONObject result = JsonResult.wrap(ICallback.ERROR, errorMessage, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, result);
				return new JSONObject();
			}
			return result;
		}

	}

}

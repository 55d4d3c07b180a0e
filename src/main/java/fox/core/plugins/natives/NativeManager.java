/*
 * Routes named native actions to handler classes declared under the "fox.extension.native"
 * extension point. init reads every config element once into an action-to-module map, keeping the
 * highest-priority entry per action. call then looks up the action, gets an instance in the
 * declared scope from ObjectFactory, and hands the message and callback to its INative.call. reset
 * only clears the flag, so the next init or call rebuilds the map.
 */
package fox.core.plugins.natives;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.core.ICallback;
import fox.core.plugins.device.DeviceProxy;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeManager {

	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

	private static NativeManager instance = new NativeManager();

	private String NATIVE_POINT = "fox.extension.native";

	// action <=> NativeExtension
	private Map<String, NativeModule> nativeMap = new HashMap<String, NativeModule>();

	/**
	 * Read and written only inside synchronized methods; true means the map is already loaded and
	 * init does nothing.
	 */
	private boolean initialized = false;

	public static NativeManager getInstance() {
		return instance;
	}

	/**
	 * 初始化，在加载完plugin之后调用
	 */
	public synchronized void init() {
		if (this.initialized) {
			return;
		}
		// The map is replaced as a whole rather than filled in place, so a reload drops actions
		// that are no longer declared.
		this.nativeMap = loadNativeExtension(FXPlatform.getInstance()
				.getMainActivity());
		this.initialized = true;
	}

	public synchronized void reset() {
		this.initialized = false;
	}

	/**
	 * If the loader or any element throws, the error is logged and the entries gathered before the
	 * failure are returned.
	 */
	private Map<String, NativeModule> loadNativeExtension(Context context) {
		Map<String, NativeModule> map = new HashMap<String, NativeModule>();
		try {
			IExtension[] extensions = ExtensionLoader.getInstance(
					context).getExtensionPoint(NATIVE_POINT).getExtensions();
			for (IExtension extension : extensions) {
				IConfigElement[] elements = extension.getConfigElements();
				for (IConfigElement element : elements) {
					// get action
					String action = element.getAttribute("action");
					String clazz = element.getAttribute("class");
					String scope = element.getAttribute("scope");
					String priority = element.getAttribute("priority");
					// A missing or non-numeric priority counts as 0.
					int prio = 0;
					if (priority != null) {
						try {
							prio = Integer.parseInt(priority);
						} catch (Exception e) {
							// invalid priority falls back to 0
							prio = 0;
						}
					}
					// the module with the highest priority wins for an action
					NativeModule module = map.get(action);
					// Strict less-than keeps the first entry on ties: priorities 5 then 5 keep the
					// first class, while 3 then 7 switch to the second.
					if (module == null || module.priority < prio) {
						module = new NativeModule();
						module.className = clazz;
						module.scope = scope;
						module.priority = prio;
						map.put(action, module);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return map;
	}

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

	public void call(final String action, String message, ICallback callback) {
		// Loads the map lazily if nothing has initialized it yet.
		init();
		NativeModule module = nativeMap.get(action);
		if (module == null) {
			callback.callback(ICallback.ERROR, "unknown action");
			return;
		}
		// Any scope other than "singleton", including a missing one, asks the factory for a
		// prototype instance.
		Scope scope = Scope.prototype;
		if ("singleton".equals(module.scope)) {
			scope = Scope.singleton;
		}
		try {
			final INative nativeObject = (INative) ObjectFactory.getInstance()
					.get(module.className, scope);
			nativeObject.call(action, message, callback);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			logger.error(errorMessage, e);
			callback.callback(ICallback.ERROR, errorMessage);
		}
	}
}

/*
 * JavaScript-facing wrapper over the DeviceManager singleton. Query and mapping methods wrap their
 * result with JsonResult and either return it or, when the current request is asynchronous,
 * deliver it through success or error and return an empty object. call has no return value and
 * always answers through success, with the device's status in the wrapped code. Plugin
 * initialization forces a fresh load of the device data.
 */
package fox.core.plugins.device;

import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProxy extends FXProxy {
	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

	/**
	 * 初始化
	 */
	@Override
	public void pluginInitialize() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // reset comes first so that init reloads the mappings and extensions instead of returning
        // early.
        deviceManager.reset();
        deviceManager.init();
	}

    /**
	 * 查询设备列表
     */
    @JavascriptInterface
    public JSONObject getDeviceConfig() {
        // Read once so the success and failure branches pick the same delivery path.
        boolean isAsyncRequest = isAsync();
        DeviceManager deviceManager = DeviceManager.getInstance();
        try {
            JSONObject deviceConfig = deviceManager.getDeviceConfig();
            JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", deviceConfig);
            if (isAsyncRequest) {
                success(result);
                // The real payload has gone through success, so the synchronous return carries
                // nothing.
                return new JSONObject();
            } else {
                return result;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
            if (isAsyncRequest) {
                error(json);
                return new JSONObject();
            } else {
                return json;
            }
        }
    }

    @JavascriptInterface
    public JSONObject getDeviceMap() {
        boolean isAsyncRequest = isAsync();
        try {
            JSONObject json = DeviceManager.getInstance().getDeviceMap();
            JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", json);
            if (isAsyncRequest) {
                success(result);
                return new JSONObject();
            } else {
                return result;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(e.getMessage(), e);
            JSONObject result = JsonResult.wrap(ICallback.ERROR, msg, "");
            if (isAsyncRequest) {
                error(result);
                return new JSONObject();
            } else {
                return result;
            }
        }
    }
    /**
     * 上传设备类型和设备model的映射关系
     * @param data json序列化字符串
     */
    @JavascriptInterface
    public JSONObject setDeviceMap(String data) {
        boolean isAsyncRequest = isAsync();
        DeviceManager deviceManager = DeviceManager.getInstance();
        try {
            deviceManager.setDeviceMap(data);
            JSONObject result = JsonResult.wrap(ICallback.SUCCESS, "", "");
            if (isAsyncRequest) {
                this.success(result);
                return new JSONObject();
            } else {
                return result;
            }
        } catch (JSONException e) {
            String msg = e.getMessage();
            logger.error(e.getMessage(), e);
            JSONObject result = JsonResult.wrap(ICallback.ERROR, msg, "");
            if (isAsyncRequest) {
                error(result);
                return new JSONObject();
            } else {
                return result;
            }
        }
    }

    /**
     * 向设备发送指令
     */
	@JavascriptInterface
	public void call(final String type, String action, String data) {
        // The page learns the outcome only through the callback below, since this method returns
        // nothing.
        DeviceManager deviceManager = DeviceManager.getInstance();

        ICallback callback = new ICallback() {
            @Override
            public void callback(int status, Object result) {
                JSONObject json;
                // SUCCESS passes the result as data; other statuses move the result's text into
                // the message with empty data, e.g. an unknown type gives that error text as the
                // message.
                if (status == ICallback.SUCCESS) {
                    json = JsonResult.wrap(ICallback.SUCCESS, "", result);
                } else {
                    String message = (result == null)?"":result.toString();
                    json = JsonResult.wrap(status, message, "");
                }
                // Errors are sent through success as well, so the page tells the outcome apart by
                // the wrapped code.
                DeviceProxy.this.success(json);
            }
        };
        deviceManager.call(type, action, data, callback);
    }

}

/*
 * Wraps a bridge and a callback id so plugin code can report results back to JavaScript. Each
 * success, error and process call builds an FXPluginResult carrying the id and hands it to the
 * bridge. Process keeps the callback open for later results, while success and error close it.
 * Events skip the id and go straight to the bridge.
 */
package fox.ninetales;

import fox.ninetales.engine.FXBridge;

public class FXCallbackContext {

    private FXBridge bridge;
    private boolean async;
    private String callbackId;

    public FXCallbackContext(FXBridge bridge) {
        // Defaults to a sync context with an empty callback id.
        this(bridge, false, "");
    }

    public FXCallbackContext(FXBridge bridge, boolean async, String callbackId) {
        this.bridge = bridge;
        this.async = async;
        this.callbackId = callbackId;
    }

    public boolean isAsync() {
        return this.async;
    }

    public void callback(boolean keepCallback, FXPluginResult.Status status, Object data) {
        FXPluginResult result = new FXPluginResult(keepCallback, callbackId, status, data);
        this.bridge.callback(result);
    }

    public void success(Object data) {
        // A null payload becomes NO_RESULT; any other value, even an empty string, is SUCCESS.
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if(data != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        this.callback(false, status, data);
    }

    public void success() {
        this.callback(false, FXPluginResult.Status.NO_RESULT, "");
    }

    public void error(Object data) {
        this.callback(false, FXPluginResult.Status.ERROR, data);
    }

    public void error() {
        this.callback(false, FXPluginResult.Status.ERROR, "");
    }

    public void process(Object data) {
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if(data != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        this.callback(true, status, data);
    }

    public void process() {
        this.callback(true, FXPluginResult.Status.NO_RESULT, "");
    }

    public void fireEvent(String type, String data) {
      this.bridge.fireEvent(type, data);
    }

    public void fireEvent(String type) {
      this.bridge.fireEvent(type);
    }
}

/*
 * Exposes app version management to JavaScript: checking for updates, reading the local version,
 * running an update, and setting or reading the version scope terms. Each entry that takes an app
 * resolves the name and type the same way, falling back to the mainApp entry of the web config
 * section and to H5_APP. Check and update run through VersionLoader with an IProcess that sends
 * each progress report as a code 3 message through the plugin callback, before the final result
 * goes out with success or error. getVersion and getScopeTerm also return their result directly
 * when the call is not async.
 */
package fox.core.plugins.version;

import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.StringUtil;
import fox.core.version.IUpdateTask;
import fox.core.version.UpdateStatus;
import fox.core.version.UpdateTaskParser;
import fox.core.version.VersionLoader;
import fox.core.version.VersionScope;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本管理插件
 */
public class VersionProxy extends FXProxy {

    private static Logger logger = LoggerFactory.getLogger(VersionProxy.class);

    /**
     * Null, blank, and the literal text "undefined" all count as empty. Example: "  undefined "
     * trims to "undefined" and returns true.
     */
    private boolean isEmpty(String value) {
        if(value==null){
            return true;
        }
        value = value.trim();
        if(value.length() == 0){
            return true;
        }
        if("undefined".equals(value)){
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void checkVersion(final String name, final String appType) {
        String appName = name;
        // A missing name falls back to the mainApp entry of the web section, which is "" when that
        // entry is unset.
        if(isEmpty(appName)){
            appName = ConfigPreference.getInstance().getString("web","mainApp","");
        }
        FXAppType fxAppType = null;
        // Without a type the app is handled as H5_APP; otherwise FXAppType.parse decides the type.
        if(isEmpty(appType)){
            fxAppType = FXAppType.H5_APP;
        }else{
            fxAppType = FXAppType.parse(appType);
        }
        // While checkOnly runs, each progress report is wrapped with code 3, the step text and the
        // progress value, and sent before the final answer below.
        UpdateStatus status = VersionLoader.getInstance().checkOnly(appName, fxAppType, new IProcess() {

            @Override
            public void work(String process, double progress) {
                JSONObject json = JsonResult.wrap(3, process, progress);
                VersionProxy.this.callback(true, FXPluginResult.Status.SUCCESS, json
                        .toString());
            }
        });

        try {
            // Only NEED_UPDATE adds needDownloadCount and needDownloadSize from the status data.
            // Every other code, failures included, is reported as needUpdate false.
            if (status.getCode() == UpdateStatus.NEED_UPDATE) {
                JSONObject json = new JSONObject();
                json.put("needUpdate", true);

                json.put("needDownloadCount", status.getData("needDownloadCount"));
                json.put("needDownloadSize", status.getData("needDownloadSize"));
                JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", json);
                success(result);
            } else {
                JSONObject json = new JSONObject();
                json.put("needUpdate", false);

                JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", json);
                success(result);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            JSONObject error = JsonResult.wrap(ICallback.ERROR, message, "");
            error(error);
        }
    }

    @JavascriptInterface
    public JSONObject getVersion(String name, String appType) {
        // Read first so one method serves both modes: async calls reply through success or error
        // and return an empty object, while sync calls get the wrapped result as the return value.
        boolean async = isAsync();
        String appName = name;
        if(isEmpty(appName)){
            appName = ConfigPreference.getInstance().getString("web","mainApp","");
        }
        FXAppType fxAppType = null;
        if(isEmpty(appType)){
            fxAppType = FXAppType.H5_APP;
        }else{
            fxAppType = FXAppType.parse(appType);
        }
        // The update task for the app supplies the local version string, which becomes the data of
        // a SUCCESS result.
        IUpdateTask task = UpdateTaskParser.parseTaskForName(appName, fxAppType);
        try {
            String localVersion = task.getLocalVersion();


            JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", localVersion);
            if (async) {
                success(result);
                return new JSONObject();
            }
            return result;
        } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            JSONObject error = JsonResult.wrap(ICallback.ERROR, message, "");
            if (async) {
                error(error);
                return new JSONObject();
            }
            return error;
        }
    }

    @JavascriptInterface
    public void updateVersion(final String name, final String appType) {
        String appName = name;
        if(isEmpty(appName)){
            appName = ConfigPreference.getInstance().getString("web","mainApp","");
        }
        FXAppType fxAppType = null;
        if(isEmpty(appType)){
            fxAppType = FXAppType.H5_APP;
        }else{
            fxAppType = FXAppType.parse(appType);
        }
        // Same progress forwarding as checkVersion, but update performs the update and returns its
        // final status.
        UpdateStatus status = VersionLoader.getInstance().update(appName, fxAppType, new IProcess() {

            @Override
            public void work(String process, double progress) {
                JSONObject json = JsonResult.wrap(3, process, progress);
                VersionProxy.this.callback(true, FXPluginResult.Status.SUCCESS, json
                        .toString());
            }
        });

        try {
            int code = status.getCode();

            // SUCCESS and SUCCESS_AND_RESTART both count as success with data true. Every other
            // code is sent as ERROR with data false.
            if (code == UpdateStatus.SUCCESS || code == UpdateStatus.SUCCESS_AND_RESTART) {
                JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", true);
                success(result);
            } else {
                JSONObject result = JsonResult.wrap(ICallback.ERROR,"", false);
                error(result);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            JSONObject error = JsonResult.wrap(ICallback.ERROR, message, "");
            error(error);
        }
    }

    @JavascriptInterface
    public void setScopeTerm(String terms) {
        try {
            // terms must be JSON array text, which is handed whole to VersionScope. A parse
            // failure is answered with ERROR and the message.
            JSONArray arr = JsonHelper.parserArray(terms);
            VersionScope.set(arr);

            JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", "");
            success(result);
        } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            JSONObject error = JsonResult.wrap(ICallback.ERROR, message, "");
            error(error);
        }
    }

    @JavascriptInterface
    public JSONObject getScopeTerm() {
        // The scope is read back as one comma-separated string. For example, "a,b" becomes
        // ["a","b"], and a blank scope gives an empty array. Terms are not trimmed individually.
        String scope = VersionScope.get().trim();
        JSONArray arr = new JSONArray();
        if (scope.length() > 0) {
            String[] terms = StringUtil.split(scope, ",");
            for (int i = 0; i < terms.length; i++) {
                String key = terms[i];
                arr.put(key);
            }
        }

        JSONObject result = JsonResult.wrap(ICallback.SUCCESS,"", arr);
        if (isAsync()) {
            success(result);
            return new JSONObject();
        }
        return result;
    }

}

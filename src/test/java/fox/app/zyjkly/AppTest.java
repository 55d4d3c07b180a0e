package fox.app.zyjkly;

import fox.base.ExtensionRegistry;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the start command does; each test gets the asset registrations afresh, plus
 * those it adds, and its activity is destroyed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;

    @Before
    public void freshExtensions() throws Exception {
        Field instance = ExtensionLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Adds an extension file, as one more fox_extension asset would. */
    protected static void register(String extensions) throws Exception {
        ExtensionLoader loader = ExtensionLoader.getInstance(RuntimeEnvironment.getApplication());
        Field registry = ExtensionLoader.class.getDeclaredField("extensionRegistry");
        registry.setAccessible(true);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plugins>" + extensions + "</plugins>";
        ((ExtensionRegistry) registry.get(loader)).load(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
    }

    /** A callbackFromNative script's arguments: keepCallback, callbackId, status, data. */
    protected static JSONArray callbackArgs(String script) throws JSONException {
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    /** The answer {code, message, data} a callback script hands the page: its data, an object or its text. */
    protected static JSONObject answerOf(String script) throws JSONException {
        Object data = new JSONObject(callbackArgs(script).getString(3)).get("data");
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject((String) data);
    }

    protected MainActivity launch() throws Exception {
        controller = Start.launch();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            Start.close(controller);
        }
    }
}

package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fox.ninetales.FXPlatform;
import fox.ninetales.app.FXFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends AppTest {

    private static final String PROBE = "<extension point=\"fox.extension.plugin\">"
            + "<plugin name=\"probe\" class=\"fox.app.zyjkly.ProbeProxy\"/>"
            + "</extension>";

    private final List<String> scripts = new ArrayList<String>();

    private String exec(String service, String action, String args) throws Exception {
        return Start.exec(service, action, args, "", scripts);
    }

    @Test
    public void busPutAndGetAnswerSynchronously() throws Exception {
        launch();

        assertEquals("{\"type\":\"02\",\"data\":true}", exec("bus", "put", "[\"a\",\"b\",1]"));
        assertEquals("{\"type\":\"01\",\"data\":1}", exec("bus", "get", "[\"a\",\"b\"]"));
        assertEquals("{\"type\":\"04\"}", exec("bus", "get", "[\"a\",\"c\"]"));
        assertTrue(scripts.isEmpty());
    }

    @Test
    public void anUnknownServiceAnswersAnError() throws Exception {
        launch();

        JSONObject answer = new JSONObject(exec("nope", "get", "[]"));
        assertEquals("03", answer.getString("type"));
        assertEquals(2, answer.getJSONObject("data").getInt("status"));
        assertEquals("plugin[nope] cannot found or cannot access", answer.getJSONObject("data").getString("data"));

        Start.exec("nope", "get", "[]", "cb9", scripts);
        assertEquals(Arrays.asList("window.fxBridge.callbackFromNative(false,\"cb9\",\"2\","
                + JSONObject.quote("{\"type\":\"00\",\"data\":\"plugin[nope] cannot found or cannot access\"}") + ")"), scripts);
    }

    @Test
    public void anAsyncCallAnswersThroughTheCallbackAndEventsReachThePage() throws Exception {
        register(PROBE);
        launch();

        Start.exec("probe", "ping", "[\"pinged\"]", "cb1", scripts);

        assertEquals(Arrays.asList(
                "window.fxBridge.triggerEvent(\"pinged\"," + JSONObject.quote("{\"n\":1}") + ")",
                "window.fxBridge.callbackFromNative(false,\"cb1\",\"0\"," + JSONObject.quote("{\"type\":\"00\",\"data\":\"pong\"}") + ")"),
                scripts);
    }

    @Test
    public void aFragmentCommandFiresAnEventOnTheNamedApp() throws Exception {
        launch();
        FXFragment main = FXPlatform.getInstance().getInterface().peekFragment();

        String message = "{\"eventType\":\"refresh\",\"appName\":\"main\"}";
        main.onCommand("sendMessage", message);

        assertEquals("window.fxBridge.triggerEvent(\"refresh\"," + JSONObject.quote(message) + ")",
                shadowOf(Start.webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void proxyArgumentsAreConvertedToTheParameterTypes() throws Exception {
        register(PROBE);
        launch();

        assertEquals("{\"type\":\"01\",\"data\":5}", exec("probe", "add", "[2,\"3\"]"));
        assertEquals("{\"type\":\"02\",\"data\":false}", exec("probe", "not", "[true]"));

        JSONObject unknown = new JSONObject(exec("probe", "minus", "[2,3]")).getJSONObject("data");
        assertEquals("not such method", unknown.getString("data"));
        JSONObject wrongCount = new JSONObject(exec("probe", "add", "[2]")).getJSONObject("data");
        assertEquals(2, wrongCount.getInt("code"));
        assertEquals("parameters not compatible", wrongCount.getString("data"));
    }
}

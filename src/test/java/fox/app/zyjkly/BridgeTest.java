/*
 * Tests the bridge between page and plugins through Start.exec, which calls a service's action
 * with JSON arguments and a callback id and collects the scripts sent back to the page. With an
 * empty id the answer is a string whose type code marks the data: in the asserts below 01 carries
 * a number, 02 a boolean, 03 an error and 04 no data. With an id the answer comes as a
 * callbackFromNative script. Plugins are added with register before launch. Other tests cover
 * fragment commands, views other than the root, argument conversion, refusing hooks and the order
 * of blocking UI-thread runs.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.webkit.adapter.WebViewClientAdapter;

import fox.ninetales.FXArgs;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPlugin;
import fox.ninetales.FXThreadExecutor;
import fox.ninetales.app.FXFragment;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.webview.DefWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends AppTest {

    /**
     * probe maps to ProbeProxy, whose ping, add and not actions are called below; minus is one it
     * lacks.
     */
    private static final String PROBE = "<extension point=\"fox.extension.plugin\">"
            + "<plugin name=\"probe\" class=\"fox.app.zyjkly.ProbeProxy\"/>"
            + "</extension>";

    private static final String GUARD = "<extension point=\"fox.extension.plugin\">"
            + "<plugin name=\"guard\" class=\"fox.app.zyjkly.BridgeTest$Guard\" onload=\"true\"/>"
            + "</extension>";

    /** A plugin with a hook of each kind, each refusing its own urls. */
    public static class Guard extends FXPlugin {
        @Override
        public Boolean shouldAllowNavigation(String url) {
            // Each hook answers false only for urls with its own ending and null otherwise, so in
            // the guard test the main page's bus calls still succeed.
            return url.endsWith("/away.html") ? false : null;
        }

        @Override
        public Boolean shouldAllowRequest(String url) {
            return url.endsWith("/blocked.js") ? false : null;
        }

        @Override
        public Boolean shouldAllowBridgeAccess(String url) {
            return url.endsWith("/closed.html") ? false : null;
        }
    }

    /**
     * Two plugin names share the Viewer class; opener is marked onload and grants bridge access to
     * every url, so the page of the second web view can reach seer.
     */
    private static final String VIEWERS = "<extension point=\"fox.extension.plugin\">"
            + "<plugin name=\"opener\" class=\"fox.app.zyjkly.BridgeTest$Viewer\" onload=\"true\"/>"
            + "<plugin name=\"seer\" class=\"fox.app.zyjkly.BridgeTest$Viewer\"/>"
            + "</extension>";

    /** A plugin that opens the bridge to every page and answers whether it acts on the root web view. */
    public static class Viewer extends FXPlugin {
        @Override
        public Boolean shouldAllowBridgeAccess(String url) {
            return true;
        }

        @Override
        public Object syncExecute(String action, FXArgs args) {
            // The test expects false from seer when it is first reached from the second web view.
            return getWebView() == getRootWebView();
        }
    }

    /**
     * Scripts sent back to the page, appended by Start.exec and checked in order.
     */
    private final List<String> scripts = new ArrayList<String>();

    private String exec(String service, String action, String args) throws Exception {
        // The empty callback id asks for a synchronous answer string.
        return Start.exec(service, action, args, "", scripts);
    }

    @Test
    public void busPutAndGetAnswerSynchronously() throws Exception {
        launch();

        assertEquals("{\"type\":\"02\",\"data\":true}", exec("bus", "put", "[\"a\",\"b\",1]"));
        assertEquals("{\"type\":\"01\",\"data\":1}", exec("bus", "get", "[\"a\",\"b\"]"));
        // A missing key answers type 04, with no data field at all.
        assertEquals("{\"type\":\"04\"}", exec("bus", "get", "[\"a\",\"c\"]"));
        // Synchronous answers send no script to the page.
        assertTrue(scripts.isEmpty());
    }

    @Test
    public void anUnknownServiceAnswersAnError() throws Exception {
        launch();

        JSONObject answer = new JSONObject(exec("nope", "get", "[]"));
        assertEquals("03", answer.getString("type"));
        // The error's status 2 reappears as the callback status "2" in the script form below.
        assertEquals(2, answer.getJSONObject("data").getInt("status"));
        assertEquals("plugin[nope] cannot found or cannot access", answer.getJSONObject("data").getString("data"));

        // With callback id cb9 the same error comes back as a script; its first argument false is
        // keepCallback, and the data is quoted JSON text of type 00.
        Start.exec("nope", "get", "[]", "cb9", scripts);
        assertEquals(Arrays.asList("window.fxBridge.callbackFromNative(false,\"cb9\",\"2\","
                + JSONObject.quote("{\"type\":\"00\",\"data\":\"plugin[nope] cannot found or cannot access\"}") + ")"), scripts);
    }

    @Test
    public void anAsyncCallAnswersThroughTheCallbackAndEventsReachThePage() throws Exception {
        register(PROBE);
        launch();

        // The argument names the event the plugin fires before it answers.
        Start.exec("probe", "ping", "[\"pinged\"]", "cb1", scripts);

        // The event script comes before the callback, so the page hears the event first; both come
        // from one exec call.
        assertEquals(Arrays.asList(
                "window.fxBridge.triggerEvent(\"pinged\"," + JSONObject.quote("{\"n\":1}") + ")",
                "window.fxBridge.callbackFromNative(false,\"cb1\",\"0\"," + JSONObject.quote("{\"type\":\"00\",\"data\":\"pong\"}") + ")"),
                scripts);
    }

    @Test
    public void aFragmentCommandFiresAnEventOnTheNamedApp() throws Exception {
        launch();
        FXFragment main = FXPlatform.getInstance().getInterface().peekFragment();

        // appName picks the app whose web view gets the event, and eventType names the event.
        String message = "{\"eventType\":\"refresh\",\"appName\":\"main\"}";
        main.onCommand("sendMessage", message);

        // The whole message is handed to the page as the event's data.
        assertEquals("window.fxBridge.triggerEvent(\"refresh\"," + JSONObject.quote(message) + ")",
                shadowOf(Start.webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void aPluginFirstCalledFromAnotherWebViewActsOnThatView() throws Exception {
        register(VIEWERS);
        MainActivity activity = launch();
        DefWebView other = new DefWebView(activity);
        // The second web view is installed as another H5 app, named "other", at a page outside the
        // app's folder.
        FXBridgeSet.getInstance().install("other", FXAppType.H5_APP, other, "file:///sdcard/other.html");
        // The bridge is reached as the _FOX_SYS_BRIDGE interface the page would call; its exec
        // takes service, action, arguments and callback id.
        Object bridge = shadowOf(other.webView).getJavascriptInterface("_FOX_SYS_BRIDGE");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // setAccessible lets the reflective call through even when the bridge's class isn't
        // public.
        exec.setAccessible(true);

        // seer is first called here, from the second view, so it acts on that view and not the
        // root, answering false.
        assertEquals("{\"type\":\"02\",\"data\":false}", exec.invoke(bridge, "seer", "get", "[]", ""));
    }

    @Test
    public void proxyArgumentsAreConvertedToTheParameterTypes() throws Exception {
        register(PROBE);
        launch();

        // The string "3" is converted to add's parameter type, so 2 + 3 gives the number 5, type
        // 01.
        assertEquals("{\"type\":\"01\",\"data\":5}", exec("probe", "add", "[2,\"3\"]"));
        assertEquals("{\"type\":\"02\",\"data\":false}", exec("probe", "not", "[true]"));

        // An action with no method of that name answers this text.
        JSONObject unknown = new JSONObject(exec("probe", "minus", "[2,3]")).getJSONObject("data");
        assertEquals("not such method", unknown.getString("data"));
        // A known name with the wrong argument count answers code 2 and this text.
        JSONObject wrongCount = new JSONObject(exec("probe", "add", "[2]")).getJSONObject("data");
        assertEquals(2, wrongCount.getInt("code"));
        assertEquals("parameters not compatible", wrongCount.getString("data"));
    }

    @Test
    public void pluginsRefuseNavigationsRequestsAndBridgeAccessByTheirOwnHooks() throws Exception {
        register(GUARD);
        launch();
        FXWebView view = Start.bridge().getWebView();
        String page = Start.webView().getUrl();

        // shouldOverrideUrlLoading returning true means the view must not navigate, so the next
        // assert expects the last loaded url to stay the page's.
        assertTrue(((WebViewClientAdapter) shadowOf(Start.webView()).getWebViewClient()).client
                .shouldOverrideUrlLoading(view, "file:///sdcard/away.html"));
        assertEquals(page, shadowOf(Start.webView()).getLastLoadedUrl());
        // Start.load fetches through the web view client; the request hook's refusal shows as
        // status 403.
        assertEquals(403, Start.load("https://cdn.jsdelivr.net/npm/blocked.js").getStatusCode());
        // The main page still has bridge access, since the access hook refuses only its own url.
        assertEquals("{\"type\":\"02\",\"data\":true}", exec("bus", "put", "[\"a\",\"b\",1]"));

        // Once the view shows a page the access hook refuses, even the bus service answers as
        // missing.
        view.loadUrl("file:///sdcard/closed.html");
        JSONObject refused = new JSONObject(exec("bus", "get", "[\"a\",\"b\"]")).getJSONObject("data");
        assertEquals("plugin[bus] cannot found or cannot access", refused.getString("data"));
    }

    @Test
    public void eachSynchronousUiRunReturnsAfterItsOwnRunnable() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // The executor is made and the looper idled first, so the queue holds only the callers'
        // runnables.
        FXThreadExecutor.getInstance();
        Start.idle();
        Thread[] callers = new Thread[2];
        for (int i = 0; i < callers.length; i++) {
            final String name = String.valueOf(i);
            callers[i] = new Thread(new Runnable() {
                public void run() {
                    FXThreadExecutor.getInstance().runOnUIThread(new Runnable() {
                        public void run() {
                            log.add("ran " + name);
                        }
                    }, false);
                    log.add("back " + name);
                }
            });
            callers[i].start();
            // Each caller is waited on until it blocks, so caller 0's runnable is queued before
            // caller 1's.
            while (callers[i].getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
        }

        // Running one task must release caller 0 alone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        callers[0].join();
        // The bounded join gives caller 1 time to return too early; only the idle below should
        // free it.
        callers[1].join(200);
        Start.idle();
        callers[1].join();

        // Each "back" directly follows its own "ran", showing a caller wakes only for its own
        // runnable.
        assertEquals(Arrays.asList("ran 0", "back 0", "ran 1", "back 1"), log);
    }
}

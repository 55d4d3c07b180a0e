package fox.app.zyjkly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import fox.core.preference.ConfigPreference;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.webview.DefWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): runs MainActivity under Robolectric, its host here, and plays the
 * page. Each line of standard input is one bridge call, "service action [JSON args] [callbackId]",
 * made on the bridge's _FOX_SYS_BRIDGE interface as the page's script makes it; it prints the
 * answer ("<") and every script the app evaluates back into the page ("js:"). Lines starting with
 * "!" are the host's own: "!grant" and "!deny" answer the last permission the app asked for,
 * "!restart" closes the app and opens it again.
 * The tests drive the app through the same helpers. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts MainActivity and runs the main looper until the boot has ended one way or the other. */
    public static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + 20000;
        while (bridge() == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        return controller;
    }

    /** The main app's bridge, or null before the main page is installed. */
    public static FXBridge bridge() {
        List<FXBridge> bridges = FXBridgeSet.getInstance().getByName("main");
        return bridges.isEmpty() ? null : bridges.get(0);
    }

    public static WebView webView() {
        return ((DefWebView) bridge().getWebView()).webView;
    }

    /** Runs what the main looper has due, one task at a time, keeping each script evaluated. */
    static void idle(List<String> scripts) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView web = bridge() == null ? null : shadowOf(webView());
        String last = web == null ? null : web.getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (web != null && web.getLastEvaluatedJavascript() != last) {
                last = web.getLastEvaluatedJavascript();
                scripts.add(last);
            }
        }
    }

    public static void idle() {
        idle(new ArrayList<String>());
    }

    /**
     * Calls exec on the page's bridge interface from a thread of its own, as the page's script
     * does, while the main looper runs. Returns the answer; scripts evaluated meanwhile are added.
     */
    public static String exec(final String service, final String action, final String args,
                              final String callbackId, List<String> scripts) throws Exception {
        final Object jsInterface = shadowOf(webView()).getJavascriptInterface("_FOX_SYS_BRIDGE");
        final Method method = jsInterface.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        final Object[] answer = new Object[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    answer[0] = method.invoke(jsInterface, service, action, args, callbackId);
                } catch (Exception e) {
                    answer[0] = e;
                }
            }
        });
        thread.start();
        while (thread.isAlive()) {
            idle(scripts);
            thread.join(2);
        }
        idle(scripts);
        if (answer[0] instanceof Exception) {
            throw (Exception) answer[0];
        }
        return (String) answer[0];
    }

    /** Answers the last permission request as the person would. Returns false when none was made. */
    public static boolean answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Closes the app as the person does; a new process would read its configuration files anew. */
    public static void close(ActivityController<MainActivity> controller) {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
        ConfigPreference.getInstance().reset();
    }

    /** Starts the app and tells how its start ended; null when it did not reach the page. */
    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = launch();
        if (bridge() == null) {
            System.out.println("> the app ended its start" + (controller.get().isFinishing() ? " (finished)" : ""));
            return null;
        }
        System.out.println("> started: " + shadowOf(webView()).getLastLoadedUrl());
        return controller;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        ShadowActivity.PermissionsRequest asked = null;
        while (controller != null && (line = in.readLine()) != null) {
            MainActivity activity = controller.get();
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if ("!restart".equals(line)) {
                close(controller);
                controller = start();
                continue;
            }
            if (line.startsWith("!")) {
                boolean grant = "!grant".equals(line);
                if (!grant && !"!deny".equals(line)) {
                    System.out.println("> unknown host action; try !grant, !deny or !restart");
                } else if (!answerPermission(activity, grant)) {
                    System.out.println("> no permission was asked for");
                }
            } else {
                String[] head = line.split("\\s+", 3);
                if (head.length < 2) {
                    System.out.println("> a call is: service action [JSON args] [callbackId]");
                    continue;
                }
                String rest = head.length > 2 ? head[2] : "";
                int end = rest.lastIndexOf(']');
                String args = end < 0 ? "[]" : rest.substring(0, end + 1);
                String callbackId = rest.substring(end + 1).trim();
                List<String> scripts = new ArrayList<String>();
                System.out.println("< " + exec(head[0], head[1], args, callbackId, scripts));
                for (String script : scripts) {
                    System.out.println("js: " + script);
                }
            }
            idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                System.out.println("> the app asks for " + Arrays.toString(request.requestedPermissions) + ": !grant or !deny");
            }
            if (activity.isFinishing()) {
                System.out.println("> the app finished");
                return;
            }
        }
    }
}

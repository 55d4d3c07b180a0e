package fox.app.zyjkly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import fox.core.preference.ConfigPreference;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.webview.DefWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * "!restart" closes the app and opens it again. The app's screens (activities it starts) are used
 * with "!open" (the one it asked for last), "!click <id name> [row]", "!back" and "!shot <file.png>";
 * a screen that finishes hands its result to the one below, as Android does. The device: "!location
 * <lat> <lon>" (a fix), "!hangup <number>" (that call ends), "!wait [s]" (for answers that come later).
 * The tests drive the app through the same helpers. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The screens open over MainActivity, the top last, with the request code each answers (-1: none). */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private static final List<Integer> requestCodes = new ArrayList<Integer>();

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

    /** Android's JavaBridge thread: the page's calls run there, and its looper serves the listeners they register. */
    private static HandlerThread javaBridge;

    /**
     * Calls exec on the page's bridge interface on the JavaBridge thread, as the page's script
     * does, while the main looper runs. Returns the answer; scripts evaluated meanwhile are added.
     */
    public static String exec(final String service, final String action, final String args,
                              final String callbackId, List<String> scripts) throws Exception {
        final Object jsInterface = shadowOf(webView()).getJavascriptInterface("_FOX_SYS_BRIDGE");
        final Method method = jsInterface.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        final Object[] answer = new Object[1];
        if (javaBridge == null || !javaBridge.isAlive()) {
            javaBridge = new HandlerThread("JavaBridge");
            javaBridge.start();
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(javaBridge.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    answer[0] = method.invoke(jsInterface, service, action, args, callbackId);
                } catch (Exception e) {
                    answer[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        while (!done.await(2, TimeUnit.MILLISECONDS)) {
            idle(scripts);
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
        try {
            // Android ends the running request as it hands the answer back; else the next is answered empty
            Field running = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            running.setAccessible(true);
            running.setBoolean(activity, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Hands the app a fix at that place from each location provider that is on, as the device would. */
    public static void simulateLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The call to that number ends: the phone tells the app's call state listener, with the number
     * (Robolectric's own setCallState names the number only while ringing).
     */
    public static void hangUp(Activity activity, String number) {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (shadowOf(phone).getListener() != null) {
            shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
        }
    }

    /** What the person sees: the top screen, else the app's activity. */
    public static Activity top(Activity main) {
        return screens.isEmpty() ? main : screens.get(screens.size() - 1).get();
    }

    /** Opens the activity the app started last, as Android would; null when it started none of its own. */
    public static Activity openScreen(Activity main) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(main).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            requestCode = shadowOf(main).getNextStartedActivityForResult().requestCode;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
        idle();
        return top(main);
    }

    /** Clicks the view with that id name on the top screen, or the list's row when a row is given. */
    public static boolean click(Activity main, String idName, int row) {
        View view = find(top(main).getWindow().getDecorView(), idName);
        if (view == null) {
            return false;
        }
        if (row >= 0 && view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        } else {
            view.performClick();
        }
        idle();
        return true;
    }

    private static View find(View view, String idName) {
        try {
            if (view.getId() != View.NO_ID && idName.equals(view.getResources().getResourceEntryName(view.getId()))) {
                return view;
            }
        } catch (Resources.NotFoundException e) {
            // an id made at run time has no name
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), idName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses back on the top screen. */
    public static void back(Activity main) {
        top(main).onBackPressed();
        idle();
    }

    /** Closes the screens that finished, each handing its result to the one below; prints each. */
    public static void closeFinished(Activity main) {
        while (!screens.isEmpty() && top(main).isFinishing()) {
            ActivityController<? extends Activity> screen = screens.remove(screens.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            int resultCode = shadowOf(screen.get()).getResultCode();
            Intent data = shadowOf(screen.get()).getResultIntent();
            System.out.println("> " + screen.get().getClass().getSimpleName() + " closed, result " + resultCode
                    + (data == null || data.getExtras() == null ? "" : " " + data.getExtras()));
            screen.pause().stop().destroy();
            if (requestCode >= 0) {
                shadowOf(top(main)).callOnActivityResult(requestCode, resultCode, data);
            }
            idle();
        }
    }

    /** A PNG of what the top screen shows. */
    public static void shot(Activity main, String file) throws Exception {
        View view = top(main).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** Closes the app as the person does; a new process would read its configuration files anew. */
    public static void close(ActivityController<MainActivity> controller) {
        while (!screens.isEmpty()) {
            requestCodes.remove(requestCodes.size() - 1);
            screens.remove(screens.size() - 1).pause().stop().destroy();
        }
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
        Intent announced = null;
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
            String[] words = line.split("\\s+");
            List<String> scripts = new ArrayList<String>();
            String before = shadowOf(webView()).getLastEvaluatedJavascript();
            if ("!grant".equals(words[0]) || "!deny".equals(words[0])) {
                if (!answerPermission(top(activity), "!grant".equals(words[0]))) {
                    System.out.println("> no permission was asked for");
                }
            } else if ("!open".equals(words[0])) {
                Activity screen = openScreen(activity);
                System.out.println(screen == null ? "> the app asked for no screen of its own" : "> opened " + screen.getClass().getName());
            } else if ("!click".equals(words[0]) && words.length > 1) {
                if (!click(activity, words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1)) {
                    System.out.println("> no view " + words[1] + " on " + top(activity).getClass().getSimpleName());
                }
            } else if ("!back".equals(words[0])) {
                back(activity);
            } else if ("!shot".equals(words[0]) && words.length > 1) {
                shot(activity, words[1]);
                System.out.println("> wrote " + words[1]);
            } else if ("!location".equals(words[0]) && words.length > 2) {
                simulateLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            } else if ("!hangup".equals(words[0]) && words.length > 1) {
                hangUp(activity, words[1]);
            } else if ("!wait".equals(words[0])) {
                long end = System.currentTimeMillis() + (long) (1000 * (words.length > 1 ? Double.parseDouble(words[1]) : 1));
                while (System.currentTimeMillis() < end) {
                    idle(scripts);
                    Thread.sleep(10);
                }
            } else if (line.startsWith("!")) {
                System.out.println("> unknown host action; try !grant, !deny, !restart, !open, !click <id> [row], !back, !shot <file.png>, !location <lat> <lon>, !hangup <number> or !wait [s]");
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
                System.out.println("< " + exec(head[0], head[1], args, callbackId, scripts));
            }
            if (scripts.isEmpty() && shadowOf(webView()).getLastEvaluatedJavascript() != before) {
                scripts.add(shadowOf(webView()).getLastEvaluatedJavascript()); // evaluated on this thread, by a host action
            }
            idle(scripts);
            for (String script : scripts) {
                System.out.println("js: " + script);
            }
            closeFinished(activity);
            ShadowActivity.PermissionsRequest request = shadowOf(top(activity)).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                System.out.println("> the app asks for " + Arrays.toString(request.requestedPermissions) + ": !grant or !deny");
            }
            Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
            if (started != null && started != announced) {
                announced = started;
                System.out.println("> the app starts " + started + (started.getComponent() == null ? "" : ": !open"));
            }
            if (activity.isFinishing()) {
                System.out.println("> the app finished");
                return;
            }
        }
    }
}

package fox.app.zyjkly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import com.meldenix.ailab.docscanner.activity.ScannerActivity;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;

import fox.core.cdn.CDNService;
import fox.core.ext.cmbocr.ScannerLocalActivity;
import fox.core.preference.ConfigPreference;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.webview.DefWebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): runs MainActivity under Robolectric, its host here, and plays the
 * page. Each line of standard input is one bridge call, "service action [JSON args] [callbackId]",
 * made on the bridge's _FOX_SYS_BRIDGE interface as the page's script makes it; it prints the
 * answer ("<") and every script the app evaluates back into the page ("js:"). Lines starting with
 * "!" are the host's own: "!grant" and "!deny" answer the last permission the app asked for,
 * "!restart" closes the app and opens it again. The app's screens (activities it starts) are used
 * with "!open" (the one it asked for last), "!click <id name> [row]", "!back" and "!shot <file.png>";
 * a screen that finishes hands its result to the one below, as Android does. "!wxpay" is the WeChat
 * app's part: it hands WXPayEntryActivity a not-paid (cancelled) pay response. "!wait [ms]" lets
 * the app's own threads call back into the page for a while (1000 ms unless given).
 * "!camera <picture file>" shows the phone's camera (ShownCamera) a picture; "!capture [cancel]" is the
 * system camera app's part (it takes that picture, or is cancelled); "!media-end" ends the sound
 * playing and the recording with a limit (ShownMedia); "!scanner [local]" opens the card scanner
 * that its licence check keeps shut.
 * "!set <section/key> <value>" writes a setting into the custom configuration file, as the device
 * holds it from an earlier run ("!restart" reads it); "!load <url>" makes a request through the
 * WebView's client as the page would and prints the answer. A question the boot asks (a dialog)
 * is answered with "!click <button>"; a boot that restarts the app starts it again.
 * The device: "!location <lat> <lon>" (a fix), "!hangup [number]" (that call ends; without one, a dial without a number).
 * The tests drive the app through the same helpers. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShownCamera.class, ShownMedia.Player.class, ShownMedia.Recorder.class})
public class Start {

    /** The screens open over MainActivity, the top last, with the request code each answers (-1: none). */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private static final List<Integer> requestCodes = new ArrayList<Integer>();

    /** Scripts evaluated while no bridge call was being made (boot, host actions); run() prints them. */
    public static final List<String> evaluated = new ArrayList<String>();

    /**
     * Starts MainActivity and runs the main looper until the boot has ended one way or the other,
     * or waits on a question it asks (dialog()).
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        booting(controller.get());
        return controller;
    }

    /** Runs the main looper while the activity boots: until its page, its end or a question. */
    public static void booting(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (bridge() == null && !activity.isFinishing() && dialog() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        evaluated.clear();
    }

    /** The dialog the app shows, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog's title, message and buttons, each button by its id name. */
    public static String describe(AlertDialog dialog) {
        StringBuilder text = new StringBuilder();
        text.append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
        for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                text.append(" [").append(button.getResources().getResourceEntryName(button.getId())).append(' ')
                        .append(button.getText()).append(']');
            }
        }
        return text.toString();
    }

    /** Writes a setting into the custom configuration file, as the app's own put and flush do. */
    public static void set(String sectionKey, String value) {
        int slash = sectionKey.indexOf('/');
        ConfigPreference.getInstance().putString(sectionKey.substring(0, slash), sectionKey.substring(slash + 1), value);
        ConfigPreference.getInstance().flush();
    }

    /** A GET request the page makes for the url, through the WebView's client; null when not intercepted. */
    public static WebResourceResponse load(final String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.<String, String>emptyMap(); }
        };
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    public static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = response.getData();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString(response.getEncoding() == null ? "UTF-8" : response.getEncoding());
    }

    /** The main app's bridge, or null before the main page is installed. */
    public static FXBridge bridge() {
        List<FXBridge> bridges = FXBridgeSet.getInstance().getByName("main");
        return bridges.isEmpty() ? null : bridges.get(0);
    }

    public static WebView webView() {
        return ((DefWebView) bridge().getWebView()).webView;
    }

    /** Runs what the main looper has due, keeping each script evaluated. */
    static void idle(List<String> scripts) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
        }
        synchronized (RecordingWebView.evaluated) {
            scripts.addAll(RecordingWebView.evaluated);
            RecordingWebView.evaluated.clear();
        }
    }

    /**
     * Keeps every script evaluated in a web view, in order (ShadowWebView keeps only the last, and
     * one looper task, e.g. opening a screen, may evaluate several). Set in robolectric.properties.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> evaluated = new ArrayList<String>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            synchronized (evaluated) {
                evaluated.add(script);
            }
            super.evaluateJavascript(script, resultCallback);
        }
    }

    public static void idle() {
        idle(evaluated);
    }

    /** The thread with a looper that Android calls the page's bridge on (its JavaBridge thread). */
    private static Handler javaBridge;

    /** Runs the main looper for a while, as the app's own threads call back into the page. */
    public static void idleFor(long millis, List<String> scripts) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(scripts);
            Thread.sleep(5);
        }
        idle(scripts);
    }

    /**
     * Calls exec on the page's bridge interface from the JavaBridge thread, as the page's script
     * does, while the main looper runs. Returns the answer; scripts evaluated meanwhile are added.
     */
    public static String exec(final String service, final String action, final String args,
                              final String callbackId, List<String> scripts) throws Exception {
        final Object jsInterface = shadowOf(webView()).getJavascriptInterface("_FOX_SYS_BRIDGE");
        final Method method = jsInterface.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        final Object[] answer = new Object[1];
        if (javaBridge == null || !javaBridge.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("JavaBridge");
            thread.start();
            javaBridge = new Handler(thread.getLooper());
        }
        final CountDownLatch done = new CountDownLatch(1);
        javaBridge.post(new Runnable() {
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
        // a screen is paused while the system asks, and resumes after the answer
        int screen = screens.size() - 1;
        while (screen >= 0 && screens.get(screen).get() != activity) {
            screen--;
        }
        if (screen >= 0) {
            screens.get(screen).pause();
        }
        // Android answers through the permission screen's result, which also ends the request in
        // progress (while one is, the activity answers any further request with no results).
        Intent asked = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            shadowOf(activity.getApplication()).getNextStartedActivity();
            Intent data = new Intent();
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        if (screen >= 0 && !activity.isFinishing()) {
            screens.get(screen).resume();
        }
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
            // the call was off hook until now, as a phone reports it
            shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
            shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
        }
    }

    /** What the person sees: the top screen, else the app's activity. */
    public static Activity top(Activity main) {
        return screens.isEmpty() ? main : screens.get(screens.size() - 1).get();
    }

    /** Opens the activity the app started last, as Android would; null when it started none of its own. */
    public static Activity openScreen(Activity main) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(main).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            requestCode = shadowOf(main).getNextStartedActivityForResult().requestCode;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
        idle();
        surfaces(top(main).getWindow().getDecorView(), true);
        idle();
        return top(main);
    }

    /** The surface views under the view get their surfaces (shown) or lose them, as a window does. */
    private static void surfaces(View view, boolean shown) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /**
     * The system camera app, for the capture intent the app started last: it writes what the
     * camera sees (ShownCamera) as a JPEG to the intent's EXTRA_OUTPUT and answers OK, or the
     * person cancels it. False when the app asked for no capture.
     */
    public static boolean capture(Activity main, boolean take) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            return false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (take) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            FileOutputStream out = new FileOutputStream(MediaStoreStandIn.scanned.get(output));
            try {
                out.write(ShownCamera.jpeg(600, 800, 0));
            } finally {
                out.close();
            }
        }
        shadowOf(top(main)).receiveResult(intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
        return true;
    }

    /**
     * The phone's media store, as far as a capture intent needs it: Android has it scan the file
     * the intent names (EXTRA_OUTPUT) before the camera app starts, and hands the camera app the
     * content uri it answers instead; scanned keeps each uri's file.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static final Map<Uri, String> scanned = new HashMap<Uri, String>();
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + (scanned.size() + 1));
            scanned.put(uri, arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Opens the card scanner that its licence check keeps shut (no licence key exists), as its
     * startThis would once the check passed: with the ScannerParam the app last gave ScannerHelper.
     * Null when the app has not asked for the scanner.
     */
    public static Activity openScanner(Activity main, boolean local) throws Exception {
        if (ScannerHelper.getInstance().getCallBack() == null) {
            return null;
        }
        Field param = ScannerHelper.class.getDeclaredField("scannerParam");
        param.setAccessible(true);
        Intent intent = new Intent(main, local ? ScannerLocalActivity.class : ScannerActivity.class);
        intent.putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), (Serializable) param.get(ScannerHelper.getInstance()));
        main.startActivity(intent);
        return openScreen(main);
    }

    /** Clicks the view with that id name on the top screen, or the list's row when a row is given. */
    public static boolean click(Activity main, String idName, int row) {
        View view = dialog() == null ? null : find(dialog().getWindow().getDecorView(), idName);
        view = view != null ? view : find(top(main).getWindow().getDecorView(), idName);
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

    /**
     * Hands WXPayEntryActivity a pay response as the WeChat app does, sent from WeChat's package,
     * and opens it; errCode -2: the person cancelled, nothing was paid.
     */
    public static Activity wxPayResponse(Activity main, int errCode) throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errCode == BaseResp.ErrCode.ERR_OK ? "" : "not paid";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = main.getPackageName();
        args.targetClassName = "fox.app.zyjkly.wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(main.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        return openScreen(main);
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
            surfaces(screen.get().getWindow().getDecorView(), false);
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
            surfaces(top(controller.get()).getWindow().getDecorView(), false);
            screens.remove(screens.size() - 1).pause().stop().destroy();
        }
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
        // the CDN service reads its configuration when it is made, once a process
        try {
            Field instance = CDNService.class.getDeclaredField("instance");
            Constructor<CDNService> make = CDNService.class.getDeclaredConstructor();
            instance.setAccessible(true);
            make.setAccessible(true);
            instance.set(null, make.newInstance());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ConfigPreference.getInstance().reset();
    }

    /** Starts the app and tells how its start ended; null when it did not reach the page. */
    private static ActivityController<MainActivity> start() throws Exception {
        return started(launch());
    }

    /** Tells how the start went on: the page, a question the boot asks, a restart or the start's end. */
    private static ActivityController<MainActivity> started(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        if (bridge() == null && dialog() != null) {
            System.out.println("> the app asks " + describe(dialog()) + ": !click <button>");
            return controller;
        }
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (next != null) {
            System.out.println("> the app starts " + next + (next.getData() == null ? "" : " " + next.getData()));
        }
        if (bridge() == null && activity.isFinishing() && next != null && next.filterEquals(
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()))) {
            System.out.println("> the app restarts");
            close(controller);
            return start();
        }
        if (bridge() == null) {
            System.out.println("> the app ended its start" + (activity.isFinishing() ? " (finished)" : ""));
            return null;
        }
        System.out.println("> started: " + shadowOf(webView()).getLastLoadedUrl());
        evaluated.clear();
        return controller;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        ShadowActivity.PermissionsRequest asked = null;
        Intent announced = null;
        Toast toast = null;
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
            if (bridge() == null) {
                // the boot waits on its question
                if (!"!click".equals(words[0]) || words.length < 2 || !click(activity, words[1], -1)) {
                    System.out.println("> the app asks " + describe(dialog()) + ": !click <button>");
                    continue;
                }
                booting(activity);
                controller = started(controller);
                continue;
            }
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
            } else if ("!wxpay".equals(words[0])) {
                wxPayResponse(activity, BaseResp.ErrCode.ERR_USER_CANCEL);
            } else if ("!back".equals(words[0])) {
                back(activity);
            } else if ("!wait".equals(words[0])) {
                idleFor(words.length > 1 ? Long.parseLong(words[1]) : 1000, evaluated);
            } else if ("!set".equals(words[0]) && words.length > 2 && words[1].indexOf('/') > 0) {
                String value = line.split("\\s+", 3)[2];
                set(words[1], value);
                System.out.println("> " + words[1] + " = " + value + " (read on !restart)");
            } else if ("!load".equals(words[0]) && words.length > 1) {
                WebResourceResponse response = load(words[1]);
                System.out.println(response == null ? "> not intercepted: the WebView loads it itself"
                        : "> " + response.getMimeType() + ": " + body(response).trim());
            } else if ("!shot".equals(words[0]) && words.length > 1) {
                shot(activity, words[1]);
                System.out.println("> wrote " + words[1]);
            } else if ("!camera".equals(words[0]) && words.length > 1) {
                try {
                    ShownCamera.show(new File(words[1]));
                    System.out.println("> the camera sees " + words[1]);
                } catch (IOException e) {
                    System.out.println("> " + e.getMessage());
                }
            } else if ("!capture".equals(words[0])) {
                if (!capture(activity, words.length < 2 || !"cancel".equals(words[1]))) {
                    System.out.println("> the app asked for no picture of the system camera");
                }
            } else if ("!media-end".equals(words[0])) {
                System.out.println("> " + ShownMedia.end() + " ended");
            } else if ("!scanner".equals(words[0])) {
                Activity screen = openScanner(activity, words.length > 1 && "local".equals(words[1]));
                System.out.println(screen == null ? "> the app asked for no card scanner" : "> opened " + screen.getClass().getName());
            } else if ("!location".equals(words[0]) && words.length > 2) {
                simulateLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            } else if ("!hangup".equals(words[0])) {
                hangUp(activity, words.length > 1 ? words[1] : "");
            } else if (line.startsWith("!")) {
                System.out.println("> unknown host action; try !grant, !deny, !restart, !open, !click <id> [row], !back, !wxpay, !shot <file.png>, !wait [ms], !camera <picture file>, !capture [cancel], !media-end, !scanner [local], !set <section/key> <value>, !load <url>, !location <lat> <lon> or !hangup [number]");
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
                // an answer made on another thread comes a moment later: wait for it a little
                long wait = System.currentTimeMillis() + 500;
                while (callbackId.length() > 0 && !scripts.toString().contains("\"" + callbackId + "\"")
                        && System.currentTimeMillis() < wait) {
                    Thread.sleep(5);
                    idle(scripts);
                }
                for (String script : scripts) {
                    System.out.println("js: " + script);
                }
            }
            idle();
            ShownCamera.run();
            closeFinished(activity);
            for (String script : evaluated) {
                System.out.println("js: " + script);
            }
            evaluated.clear();
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("> toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowActivity.PermissionsRequest request = shadowOf(top(activity)).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                System.out.println("> the app asks for " + Arrays.toString(request.requestedPermissions) + ": !grant or !deny");
            }
            Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
            if (started != null && started != announced && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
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

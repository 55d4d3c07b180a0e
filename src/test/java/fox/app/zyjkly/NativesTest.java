/*
 * Drives the app's "native" plugin and checks what the page would be told. Each call goes through
 * Start.exec, and its scripts collect in one list shared by the whole test. answer() pumps the
 * main looper with Start.idle until a script arrives, checks its shape and parses {code, message,
 * data}. Device events, such as permission answers, hang-ups and location fixes, are posted with
 * next() before answer() runs, so they fire while answer() waits. The order call, event, answer in
 * each test is therefore what the checks depend on.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;

import fox.core.ext.map.baidu.BaiduLocationService;
import fox.core.location.LocationService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The "native" plugin: each test calls it as the page does, `native call [action, message]`, and
 * reads the answer {code, message, data} the page's callback gets.
 */
public class NativesTest extends AppTest {

    /**
     * Must match the whole evaluated script: the fixed callback id "cb" that call() passes, then a
     * quoted number, then the answer JSON captured as group 1.
     */
    private static final Pattern CALLBACK = Pattern.compile("window\\.fxBridge\\.callbackFromNative\\(false,\"cb\",\"\\d+\",(.*)\\)");

    /**
     * Filled by every call of a test in arrival order; answer() consumes from the front, so a
     * script left over from one call would be taken as the next call's answer.
     */
    private final List<String> scripts = new ArrayList<String>();

    /**
     * Wraps action and message in the two-element JSON array the plugin takes; it does not wait,
     * and any answer lands in scripts later.
     */
    private void call(String action, String message) throws Exception {
        Start.exec("native", "call", new JSONArray().put(action).put(message).toString(), "cb", scripts);
    }

    /** The answer of the call the page hears back from next, waiting for it up to 10 s. */
    private JSONObject answer() throws Exception {
        // Idles until a script arrives or 10000 ms pass, sleeping 5 ms between passes so work on
        // other threads, such as a location timeout, can finish.
        long end = System.currentTimeMillis() + 10000;
        while (scripts.isEmpty() && System.currentTimeMillis() < end) {
            Start.idle(scripts);
            Thread.sleep(5);
        }
        // Fails with a readable message on timeout instead of an index error on remove(0).
        assertFalse("no answer", scripts.isEmpty());
        String script = scripts.remove(0);
        Matcher callback = CALLBACK.matcher(script);
        // Passing the script as the message shows the unexpected text when the shape differs.
        assertTrue(script, callback.matches());
        return answerOf(script);
    }

    /**
     * Error answers carry code 2 and the error text in message.
     */
    private static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals(2, answer.getInt("code"));
        assertEquals(message, answer.getString("message"));
    }

    /** What the device does next, handed to the main thread as Android does (answer() runs it). */
    private static void next(Runnable event) {
        // Posting instead of running now makes the event happen after the call's request is
        // pending, when answer() or Start.idle next drains the main looper.
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** The person answers the permission request. */
    private static void permission(Activity activity, boolean grant) {
        // Start.answerPermission reports whether a request was pending, so this fails if the call
        // never asked.
        next(() -> assertTrue(Start.answerPermission(activity, grant)));
    }

    @Test
    public void phoneIdsNeedThePhoneStatePermissionAndACallAnswersWhenItEnds() throws Exception {
        Activity activity = launch();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id getIMEI must hand back once permitted.
        shadowOf(phone).setDeviceId("860000000000001");

        call("getIMEI", "");
        // After a refusal the same action asks again, and the grant then yields the id.
        permission(activity, false);
        assertError("无权限访问电话模块", answer());
        call("getIMEI", "");
        permission(activity, true);
        assertEquals("860000000000001", answer().getString("data"));

        // callPhone does not answer on dialling; its answer comes only when the call ends.
        call("callPhone", "{\"number\":\"10086\"}");
        permission(activity, true);
        Start.idle(scripts);
        Intent dial;
        // Skips activities started earlier until the dial intent turns up.
        do {
            dial = shadowOf(activity.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_DIAL.equals(dial.getAction()));
        assertEquals("tel:10086", dial.getDataString());
        // A hang-up reporting another number gives no answer; only the dialled number's hang-up
        // answers code 0.
        next(() -> Start.hangUp(activity, "10010"));
        Start.idle(scripts);
        assertTrue(scripts.isEmpty());
        next(() -> Start.hangUp(activity, "10086"));
        assertEquals(0, answer().getInt("code"));

        // a dial without a number, and a call whose number the system withholds: the call ends
        for (String dialed : new String[] {"", "{\"number\":\"10086\"}"}) {
            // The hang-up is posted before answer() so it runs while answer() waits.
            call("callPhone", dialed);
            next(() -> Start.hangUp(activity, ""));
            assertEquals(0, answer().getInt("code"));
        }
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // data may hold a JSON string or an object; toString and re-parsing yields a JSONObject
        // either way.
        return new JSONObject(answer.get("data").toString());
    }

    /** Turns updates on, the device moves to (31, 115), and the location asked for then. */
    private JSONObject locatedAfterAutoUpdateAndAMove() throws Exception {
        call("setAutoUpdateLocation", "true");
        assertEquals(0, answer().getInt("code"));
        // The move is delivered and idled before getLocation is issued, so the answer shows the
        // tracked position rather than the earlier fix.
        next(() -> Start.simulateLocation(31, 115));
        Start.idle(scripts);
        call("getLocation", "");
        return data(answer());
    }

    @Test
    public void systemLocationServesWhenItsPriorityIsHigherAndReusesARecentFix() throws Exception {
        // Registers the system LocationNative for both location actions at priority 20; with it
        // the fix below has no addrStr, unlike the next test's answers.
        register("<extension point=\"fox.extension.native\">"
                + "<native action=\"getLocation\" class=\"fox.core.plugins.system.LocationNative\" priority=\"20\"/>"
                + "<native action=\"setAutoUpdateLocation\" class=\"fox.core.plugins.system.LocationNative\" priority=\"20\"/>"
                + "</extension>");
        Activity activity = launch();

        // no fix within the time it waits: the provider asked stops
        List<Object> timedOut = Collections.synchronizedList(new ArrayList<Object>());
        // Asks the service directly with a 300 ms limit; the synchronized list collects the
        // callback's code and message, which may come from another thread.
        LocationService.getInstance().getLocation((code, value) -> timedOut.add(code + " " + value), 300);
        permission(activity, true);
        // 1000 ms of idling lets the 300 ms limit pass, and exactly one timeout report with code 2
        // is expected.
        Start.idleFor(1000, scripts);
        assertEquals(Collections.singletonList((Object) "2 定位超时"), timedOut);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Once the wait ends, no listener is left on LocationManager.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        call("getLocation", "");
        // Posted after the call so the fix arrives while the request is waiting.
        next(() -> Start.simulateLocation(30.5, 114.25));
        JSONObject fix = data(answer());
        assertEquals(30.5, fix.getDouble("latitude"), 1e-9);
        assertEquals(114.25, fix.getDouble("longitude"), 1e-9);
        assertFalse(fix.has("addrStr"));

        assertEquals(31, locatedAfterAutoUpdateAndAMove().getDouble("latitude"), 1e-9);
    }

    @Test
    public void baiduLocationServesByDefaultWithTheAddressAndTellsWhenNoFixCame() throws Exception {
        Activity activity = launch();

        // With no fix within 300 ms the answer is an error.
        call("getLocation", "{\"timeout\":300}");
        permission(activity, true);
        assertError("can not get location information", answer());

        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "武汉市洪山区珞喻路1号");
        // Reflection reaches the Geocoder inside the Baidu LocationClient, so its shadow returns a
        // known address, which comes back as addrStr.
        Field geocoder = LocationClient.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(BaiduLocationService.getInstance().mLocationClient))
                .setFromLocation(Collections.singletonList(address));
        // A 10000 ms limit leaves time for the posted fix to arrive.
        call("getLocation", "{\"timeout\":10000}");
        next(() -> Start.simulateLocation(30.5, 114.25));
        JSONObject fix = data(answer());
        assertEquals(30.5, fix.getDouble("latitude"), 1e-9);
        assertEquals(114.25, fix.getDouble("longitude"), 1e-9);
        assertEquals("武汉市洪山区珞喻路1号", fix.getString("addrStr"));

        assertEquals(115, locatedAfterAutoUpdateAndAMove().getDouble("longitude"), 1e-9);
    }

    @Test
    public void networkTellsTheAddressTheMacAndWhetherOnWifi() throws Exception {
        Activity activity = launch();
        // getLocalMac reads the MAC from the Wi-Fi connection info set here.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("a4:50:46:01:02:03");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        call("getLocalIP", "");
        // The IP is only checked as four dot-separated numbers.
        assertTrue(answer().getString("data").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        call("getLocalMac", "");
        assertEquals("a4:50:46:01:02:03", answer().getString("data"));
        call("checkWifi", "");
        // No active Wi-Fi network yet, so false; after a connected TYPE_WIFI network is set, the
        // answer turns true.
        assertFalse(answer().getBoolean("data"));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        call("checkWifi", "");
        assertTrue(answer().getBoolean("data"));
    }

    @Test
    public void appTellsItsVersionsAndPackagesOnceAndShutsDownOrRestarts() throws Exception {
        Activity activity = launch();

        call("getAppVersionName", "");
        assertEquals("3.0.8", answer().getString("data"));
        call("getAppVersionCode", "");
        assertEquals(12, answer().getInt("data"));
        // Each call answers exactly once, so nothing is left after the two answers.
        assertTrue(scripts.isEmpty());
        // A blank name gives this app's own package info; an unknown name answers an error whose
        // message is that name.
        call("getApkInfo", " ");
        JSONObject apk = answer().getJSONObject("data");
        assertEquals("fox.app.zyjkly", apk.getString("packageName"));
        assertEquals(12, apk.getInt("versionCode"));
        call("getApkInfo", "no.such.app");
        assertError("no.such.app", answer());

        call("shutdown", "");
        assertEquals(0, answer().getInt("code"));
        // shutdown finishes the activity; restart starts MainActivity again.
        assertTrue(activity.isFinishing());
        call("restart", "");
        assertEquals(0, answer().getInt("code"));
        Intent launcher = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void anActionNobodyRegisteredIsUnknown() throws Exception {
        launch();
        call("noSuchAction", "");
        assertError("unknown action", answer());
    }

    @Test
    public void imagesGetWatermarksAndAreCompressedOnlyWhenLargerThanAsked() throws Exception {
        Activity activity = launch();
        File picture = new File(activity.getFilesDir(), "picture.jpg");
        // Random noise from a fixed seed makes a 400x300 JPEG that compresses poorly and is the
        // same size each run, large enough for the 8 KB limit below to force compression.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(9);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "jpeg", picture);
        String path = picture.getAbsolutePath();
        long size = picture.length();

        // Both actions check the file first and answer an error for a path that does not exist.
        call("addWatermark", "{\"path\":\"" + path + ".missing\",\"watermarks\":[\"x\"]}");
        assertError("file not exist", answer());
        call("compressImage", "{\"path\":\"" + path + ".missing\",\"maxSize\":1}");
        assertError("file not exist", answer());

        // Two watermark lines at font size 24; the answer is the same path, so the file is
        // rewritten in place.
        call("addWatermark", "{\"path\":\"" + path + "\",\"watermarks\":[\"武汉 [30.5,114.25]\",\"2024-05-01 10:00\"],\"fontSize\":24}");
        assertEquals(path, answer().getString("data"));

        // Re-read because watermarking changed the file.
        size = picture.length();
        // maxSize is in KB, and size/1024+1 always exceeds the file. For example, 50000 bytes
        // gives 48+1=49 KB, that is 50176 bytes, so the file stays as it is.
        call("compressImage", "{\"path\":\"" + path + "\",\"maxSize\":" + (size / 1024 + 1) + "}");
        assertEquals(path, answer().getString("data"));
        assertEquals(size, picture.length());
        call("compressImage", "{\"path\":\"" + path + "\",\"maxSize\":8}");
        assertEquals(path, answer().getString("data"));
        // An 8 KB limit forces recompression in place to at most 8192 bytes.
        assertTrue(picture.length() <= 8 * 1024);
    }
}

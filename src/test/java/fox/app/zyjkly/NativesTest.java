package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

/**
 * The "native" plugin: each test calls it as the page does, `native call [action, message]`, and
 * reads the answer {code, message, data} the page's callback gets.
 */
public class NativesTest extends AppTest {

    private static final Pattern CALLBACK = Pattern.compile("window\\.fxBridge\\.callbackFromNative\\(false,\"cb\",\"\\d+\",(.*)\\)");

    private final List<String> scripts = new ArrayList<String>();

    private void call(String action, String message) throws Exception {
        Start.exec("native", "call", new JSONArray().put(action).put(message).toString(), "cb", scripts);
    }

    /** The answer of the call the page hears back from next, waiting for it up to 10 s. */
    private JSONObject answer() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (scripts.isEmpty() && System.currentTimeMillis() < end) {
            Start.idle(scripts);
            Thread.sleep(5);
        }
        assertFalse("no answer", scripts.isEmpty());
        String script = scripts.remove(0);
        Matcher callback = CALLBACK.matcher(script);
        assertTrue(script, callback.matches());
        JSONObject result = new JSONObject((String) new JSONTokener(callback.group(1)).nextValue());
        return new JSONObject(result.getString("data"));
    }

    private static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals(2, answer.getInt("code"));
        assertEquals(message, answer.getString("message"));
    }

    /** What the device does next, handed to the main thread as Android does (answer() runs it). */
    private static void next(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** The person answers the permission request. */
    private static void permission(Activity activity, boolean grant) {
        next(() -> assertTrue(Start.answerPermission(activity, grant)));
    }

    @Test
    public void phoneIdsNeedThePhoneStatePermissionAndACallAnswersWhenItEnds() throws Exception {
        Activity activity = launch();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");

        call("getIMEI", "");
        permission(activity, false);
        assertError("无权限访问电话模块", answer());
        call("getIMEI", "");
        permission(activity, true);
        assertEquals("860000000000001", answer().getString("data"));

        call("callPhone", "{\"number\":\"10086\"}");
        permission(activity, true);
        Start.idle(scripts);
        Intent dial;
        do {
            dial = shadowOf(activity.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_DIAL.equals(dial.getAction()));
        assertEquals("tel:10086", dial.getDataString());
        next(() -> Start.hangUp(activity, "10010"));
        Start.idle(scripts);
        assertTrue(scripts.isEmpty());
        next(() -> Start.hangUp(activity, "10086"));
        assertEquals(0, answer().getInt("code"));
    }
}

/*
 * Checks the native plugin's payment, messaging and signing actions. Each call() gets its own
 * script list, and the answer is read from its last script. Flows that finish after an outside
 * response, such as wxPay and cmbPay, have lastAnswer() read the web view's last evaluated
 * JavaScript instead. installWeChat puts a fake WeChat package on the device, so the SDK's pay
 * request becomes an intent the test can open and inspect.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PaymentsTest extends AppTest {

    /**
     * A complete order; after wxPay its appid is expected in Constants.APP_ID.
     */
    private static final String ORDER = "{\"appid\":\"wx0123\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";

    /** Calls a native action as the page does; the scripts the app evaluates meanwhile are kept. */
    private static List<String> call(String action, String data) throws Exception {
        // A fresh list per call keeps scripts of earlier calls out of this call's answer.
        List<String> scripts = new ArrayList<String>();
        Start.exec("native", "call", new JSONArray().put(action).put(data).toString(), "cb", scripts);
        return scripts;
    }

    /** {code, message, data} of the last callback the page got, or null when none came. */
    private static JSONObject answer(String script) throws Exception {
        // A script that is not a native callback gives null instead of an answer.
        if (script == null || !script.contains("callbackFromNative(")) {
            return null;
        }
        return answerOf(script);
    }

    private static JSONObject lastAnswer() throws Exception {
        // For answers delivered after call() returned, so they are not in its list.
        return answer(shadowOf(Start.webView()).getLastEvaluatedJavascript());
    }

    private static JSONObject answerOf(List<String> scripts) throws Exception {
        // The last script is taken, since it carries the callback that ends the call.
        return scripts.isEmpty() ? null : answer(scripts.get(scripts.size() - 1));
    }

    /** A WeChat app on the device, naming its pay screen as WeChat does, so the SDK hands it the requests. */
    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The SDK reads this metadata entry to address the pay request, and the test later finds
        // the intent by this class name.
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayScreen");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    @Test
    public void wxPayHandsWeChatThePayRequestAndAnswersItsResponse() throws Exception {
        installWeChat();
        Activity activity = launch();

        // wxPay answers nothing while WeChat handles the request.
        assertTrue(call("wxPay", ORDER).isEmpty());
        assertEquals("wx0123", Constants.APP_ID);
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.PayScreen", toWeChat.getComponent().getClassName());
        PayReq req = new PayReq();
        // Rebuilds the PayReq from the intent extras to check that ORDER's fields arrived.
        req.fromBundle(toWeChat.getExtras());
        assertEquals("pre1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s1", req.sign);

        // A -2 response is answered with code 1 and a message whose JSON holds errCode -2.
        Start.wxPayResponse(activity, -2);
        Start.closeFinished(activity);
        JSONObject cancelled = lastAnswer();
        assertEquals(1, cancelled.getInt("code"));
        assertEquals(-2, new JSONObject(cancelled.getString("message")).getInt("errCode"));
    }

    @Test
    public void wxPayAnswersByTheResponseCodeAndRefusesBadJson() throws Exception {
        Activity activity = launch();

        call("wxPay", ORDER);
        // Without WeChat installed, the response code alone decides: 0 answers code 0 and -1
        // answers code 2.
        Start.wxPayResponse(activity, 0);
        assertEquals(0, lastAnswer().getInt("code"));
        call("wxPay", ORDER);
        Start.wxPayResponse(activity, -1);
        assertEquals(2, lastAnswer().getInt("code"));

        // Truncated JSON is refused at once with code 2.
        assertEquals(2, answerOf(call("wxPay", "{\"appid\":")).getInt("code"));
    }

    @Test
    public void weChatsRefreshBroadcastRegistersTheAppId() throws Exception {
        installWeChat();
        // Set before the broadcast, since the registration it triggers must carry this id.
        Constants.APP_ID = "wx4567";

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        Start.idle();

        Intent registration = null;
        // Keeps the last registration broadcast among all those sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ConstantsAPI.ACTION_HANDLE_APP_REGISTER.equals(intent.getAction())) {
                registration = intent;
            }
        }
        assertNotNull(registration);
        assertTrue(registration.getExtras().toString().contains("wx4567"));
    }

    @Test
    public void aliPayAnswersThePaymentResultUnpaid() throws Exception {
        launch();

        // The result comes from another thread, so the loop idles up to 5000 ms until a script
        // arrives.
        List<String> scripts = call("aliPay", "app_id=1&biz_content=%7B%7D&sign=x");
        long end = System.currentTimeMillis() + 5000;
        while (scripts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            Start.idle(scripts);
        }
        JSONObject result = answerOf(scripts);
        assertEquals(0, result.getInt("code"));
        assertEquals("6001", new JSONObject(result.getString("data")).getString("resultStatus"));
    }

    @Test
    public void cmbPayOpensItsScreenAndAnswersTheBanksResponse() throws Exception {
        Activity activity = launch();

        // The request data is JSON inside a JSON string, hence the double escaping; the answer
        // comes after the screen opens and closes.
        call("cmbPay", "{\"appid\":\"c1\",\"jsonRequestDataRrl\":\"{\\\"amount\\\":\\\"1.00\\\"}\"}");
        Start.openScreen(activity);
        Start.closeFinished(activity);
        JSONObject result = lastAnswer();
        assertEquals(0, result.getInt("code"));
        assertEquals("1", new JSONObject(result.getString("data")).getString("errCode"));

        // An empty message answers code 2 once the screen closes.
        call("cmbPay", "");
        Start.openScreen(activity);
        Start.closeFinished(activity);
        assertEquals(2, lastAnswer().getInt("code"));
    }

    @Test
    public void timLogsInOutAndWritesTheLog() throws Exception {
        launch();

        // Login answers the id. A second logout fails with code 2, as does a login with an empty
        // or missing timSig.
        JSONObject login = answerOf(call("timLogin", "{\"timId\":\"alice\",\"timSig\":\"sig\"}"));
        assertEquals(0, login.getInt("code"));
        assertEquals("alice", login.getString("data"));
        assertEquals(0, answerOf(call("timLogout", "")).getInt("code"));
        assertEquals(2, answerOf(call("timLogout", "")).getInt("code"));
        assertEquals(2, answerOf(call("timLogin", "{\"timId\":\"alice\",\"timSig\":\"\"}")).getInt("code"));
        assertEquals(2, answerOf(call("timLogin", "{\"timId\":\"alice\"}")).getInt("code"));

        // timLog writes its message to the log under tag TIM.
        call("timLog", "page opened");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TIM")) {
            logged |= "page opened".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    public void esscsignSignsForTheUserGivenAndLogsNoneOfTheirIdentity() throws Exception {
        launch();

        // The data echoes user_id and real_name, while no ESSC log entry may contain the card
        // number.
        JSONObject result = answerOf(call("esscsign", "{\"user_id\":\"u1\",\"user_card_no\":\"110101\",\"real_name\":\"Li\"}"));
        assertEquals(0, result.getInt("code"));
        JSONObject signed = new JSONObject(result.getString("data"));
        assertEquals("u1", signed.getString("user_id"));
        assertEquals("Li", signed.getString("real_name"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ESSC")) {
            assertFalse(item.msg, item.msg.contains("110101"));
        }

        // Missing fields are refused with code 2.
        assertEquals(2, answerOf(call("esscsign", "{\"user_id\":\"u1\"}")).getInt("code"));
    }
}

/*
 * Runs one payment request through the CMBApi SDK and hands the outcome back to its caller through
 * setResult. onCreate reads the JSON request from the launching intent, creates the API with the
 * request's appid and sends a "pay" request. The SDK's reply is passed to handleIntent from
 * onNewIntent or onActivityResult, and onResp finishes the activity with RESULT_OK plus the
 * response code and message. An empty request or any exception during setup finishes with
 * RESULT_CANCELED instead.
 */
package fox.core.ext.cmbpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cmbapi.CMBApi;
import cmbapi.CMBApiFactory;
import cmbapi.CMBEventHandler;
import cmbapi.CMBRequest;
import cmbapi.CMBResponse;

import fox.core.util.JsonHelper;

import org.json.JSONObject;

public class CMBPayActivity extends Activity implements CMBEventHandler {
    public static final String REQUEST_DATA = "cmbPayRequestData";
    public static final String RESULT_CODE = "cmbPayResultCode";
    public static final String RESULT_MSG = "cmbPayResultMsg";
    private CMBApi cmbApi = null;
    final String APPID = "YOUR_CMB_APPID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String requestData = getIntent().getStringExtra(REQUEST_DATA);
        // An absent or empty extra cancels at once, and the return stops onCreate from going on
        // after finish.
        if(TextUtils.isEmpty(requestData)){
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        try{
            JSONObject request = JsonHelper.parser(requestData);
            String appid = JsonHelper.getValue(request,"appid","");
            cmbApi = CMBApiFactory.createCMBAPI(this, appid);
            cmbApi.handleIntent(getIntent(), this);
            //请求数据
            CMBRequest req = new CMBRequest();
            // The payload is read from the "jsonRequestDataRrl" key, with an empty string passed
            // as the fallback.
            req.requestData = JsonHelper.getValue(request,"jsonRequestDataRrl","");
            req.CMBJumpAppUrl = "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=200013&serverid=CMBEUserPay&requesttype=post&cmb_app_trans_parms_start=here";
            req.CMBH5Url = "https://netpay.meldenix.com/netpayment/BaseHttp.dll?H5PayJsonSDK";
            req.method = "pay";
            cmbApi.sendReq(req);
        }catch (Exception e){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent rather than the one onCreate
        // saw.
        setIntent(intent);
        cmbApi.handleIntent(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cmbApi.handleIntent(data, this);
    }

    @Override
    public void onResp(CMBResponse response) {
        int respCode = response.respCode;
        String respMsg = response.respMsg;

        Intent i = new Intent();
        // The code is stored as a string, so 0 becomes "0", which is why CMBPayNative reads it
        // back with getStringExtra.
        i.putExtra(RESULT_CODE,""+respCode);
        i.putExtra(RESULT_MSG,respMsg);

        setResult(Activity.RESULT_OK,i);
        finish();
    }
}

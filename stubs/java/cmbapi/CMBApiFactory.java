// Stand-in for the CMB pay SDK (cmbapi), a payment service that is not served here: every payment answers unpaid.
package cmbapi;

import android.app.Activity;

public class CMBApiFactory {

    public static CMBApi createCMBAPI(Activity activity, String appId) {
        return new CMBApi();
    }
}

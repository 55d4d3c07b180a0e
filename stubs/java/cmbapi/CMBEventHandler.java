// Stand-in for the CMB pay SDK (cmbapi), a payment service that is not served here: who gets the answers.
package cmbapi;

public interface CMBEventHandler {

    void onResp(CMBResponse response);
}

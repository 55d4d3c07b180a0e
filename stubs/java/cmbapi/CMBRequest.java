// Stand-in for the CMB pay SDK (cmbapi), a payment service that is not served here: a pay request.
package cmbapi;

public class CMBRequest {

    public String requestData;

    public String CMBJumpAppUrl;

    public String CMBH5Url;

    public String method;
}

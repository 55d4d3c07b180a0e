// Stand-in for the CMB pay SDK (cmbapi), a payment service that is not served here: the answer to a pay request.
package cmbapi;

public class CMBResponse {

    public int respCode;

    public String respMsg;
}

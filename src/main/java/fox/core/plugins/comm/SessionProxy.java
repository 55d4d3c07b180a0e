/*
 * Lets page JavaScript read and replace the id of the session that SessionManager returns, fetched
 * afresh on each call.
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

public class SessionProxy extends FXProxy {

    @JavascriptInterface
    public void setId(String id) {
        Session session = SessionManager.getInstance().get();
        session.setId(id);
    }

    @JavascriptInterface
    public String getId() {
        Session session = SessionManager.getInstance().get();
        return session.getId();
    }
}

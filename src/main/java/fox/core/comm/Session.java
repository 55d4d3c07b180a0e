package fox.core.comm;

import fox.core.security.SecKeyPair;

/**
 * The server's session: the id it handed out (header Fox-Session) and the key pair it gave for it.
 */
public class Session {

    private String id;

    private SecKeyPair secKeyPair;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SecKeyPair getSecKeyPair() {
        return secKeyPair;
    }

    public void setSecKeyPair(SecKeyPair secKeyPair) {
        this.secKeyPair = secKeyPair;
    }
}

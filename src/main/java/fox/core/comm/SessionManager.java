/*
 * Holds sessions in a concurrent map keyed by tag, where a null tag stands for one default tag
 * built from this singleton's hash code and creation time. The no-argument get, put and remove all
 * use that default entry, so callers that never pass a tag share one session slot.
 */
package fox.core.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    private Map<String, Session> sessionMap = new ConcurrentHashMap<>();

    private String defaultTag = hashCode() + "-" + System.currentTimeMillis();

    private SessionManager() {
    }

    public Session get(String tag) {
        if (tag == null) {
            tag = defaultTag;
        }

        // Returns null when no session was put under the tag.
        return sessionMap.get(tag);
    }

    public void put(String tag, Session session) {
        if (tag == null) {
            tag = defaultTag;
        }

        sessionMap.put(tag, session);
    }

    public Session remove(String tag) {
        if (tag == null) {
            tag = defaultTag;
        }

        return sessionMap.remove(tag);
    }

    public Session get() {
        return get(null);
    }

    public void put(Session session) {
        put(null, session);
    }

    public void remove() {
        remove(null);
    }
}

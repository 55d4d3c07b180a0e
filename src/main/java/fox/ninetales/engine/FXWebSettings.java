/*
 * Reads and writes a web view's settings as getter and setter pairs: file access, file and
 * universal access from file URLs, cache mode, database and DOM storage, and JavaScript.
 */
package fox.ninetales.engine;

public interface FXWebSettings {

    boolean getAllowFileAccess();

    boolean getAllowFileAccessFromFileURLs();

    boolean getAllowUniversalAccessFromFileURLs();

    int getCacheMode();

    boolean getDatabaseEnabled();

    boolean getDomStorageEnabled();

    boolean getJavaScriptEnabled();

    void setAllowFileAccess(boolean enabled);

    void setAllowFileAccessFromFileURLs(boolean enabled);

    void setAllowUniversalAccessFromFileURLs(boolean enabled);

    /**
     * Cache mode is a plain int whose meaning the engine defines.
     */
    void setCacheMode(int cacheMode);

    void setDatabaseEnabled(boolean enabled);

    void setDomStorageEnabled(boolean enabled);

    void setJavaScriptEnabled(boolean enabled);
}

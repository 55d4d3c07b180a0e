package fox.ninetales.engine;

/**
 * The object the page reaches through the bridge. An empty referrer makes a sync call; otherwise
 * it is the callback id the result goes back to.
 */
public interface FXJsInterface {

    String exec(String service, String action, String argsJSONString, String referrer);
}

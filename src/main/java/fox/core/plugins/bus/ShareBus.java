/*
 * Exposes a Bus to the web layer as synchronous string actions: the call's arguments are copied
 * into an Object array and passed to the Bus method named by the action, and the Bus result is
 * returned as the call's result.
 */
package fox.core.plugins.bus;

import fox.ninetales.FXArgs;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlugin;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.storage.Bus;

public class ShareBus extends FXPlugin {
    private Bus bus;

    @Override
    public void initialize(FXInterface fxInterface, FXWebView webView) {
        // One Bus per plugin instance, created at initialization, so syncExecute depends on
        // initialize having run first.
        bus = new Bus();
    }

    @Override
    public Object syncExecute(String action, FXArgs args) {
        int len = args.length();
        Object[] params = new Object[len];
        for(int i = 0; i < len; i++) {
            params[i] = args.opt(i);
        }

        // Action names compare case-insensitively, so "PUT" and "put" both reach bus.put; any
        // other action falls through to return false.
        if("put".equalsIgnoreCase(action)) {
            return bus.put(params);
        } else if("get".equalsIgnoreCase(action)) {
            return bus.get(params);
        } else if("remove".equalsIgnoreCase(action)) {
            return bus.remove(params);
        } else if("clear".equalsIgnoreCase(action)) {
            bus.clear();
            return true;
        }
        return false;
    }
}

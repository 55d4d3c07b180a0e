/*
 * Exercises the plugin bridge from the page side. Its JavascriptInterface methods return values
 * computed from typed arguments, fire an event and then answer, or report a stored preference.
 * Each lifecycle override appends one name to the static calls list, so a test can read which
 * callbacks the host delivered and in what order.
 */
package fox.app.zyjkly;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin the tests register: typed arguments, events, and a log of its lifecycle calls.
 */
public class ProbeProxy extends FXProxy {

    /**
     * This list is static and shared across all instances and tests, and nothing in this class
     * clears it.
     */
    public static final List<String> calls = new ArrayList<String>();

    @JavascriptInterface
    public long add(int a, long b) {
        // The int widens to long before the addition, so add(2, 3) returns the long 5.
        return a + b;
    }

    @JavascriptInterface
    public boolean not(boolean value) {
        return !value;
    }

    @JavascriptInterface
    public void ping(String event) {
        // The event is fired before success answers, so the page receives the {"n":1} event ahead
        // of "pong".
        fireEvent(event, "{\"n\":1}");
        success("pong");
    }

    @JavascriptInterface
    public String property(String key) {
        Object value = preferences.get(key, null);
        // Returns the stored value's runtime class name and value joined by a space, for example
        // "Integer 5", so a test can check how a preference was typed.
        return value.getClass().getSimpleName() + " " + value;
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onResume(boolean multitasking) {
        calls.add("resume");
    }

    @Override
    public void onPause(boolean multitasking) {
        calls.add("pause");
    }

    @Override
    public void onStop() {
        calls.add("stop");
    }

    @Override
    public void onDestroy() {
        calls.add("destroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        calls.add("intent " + intent.getAction());
    }

    @Override
    public Bundle onSaveInstanceState() {
        calls.add("save");
        return new Bundle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        calls.add("configuration");
    }
}

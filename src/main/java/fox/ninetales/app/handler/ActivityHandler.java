/*
 * Forwards the host activity's lifecycle, new-intent and configuration events to a plugin manager
 * that is held only weakly, and files the manager's saved state under the "plugin" key of the
 * activity's outgoing bundle.
 */
package fox.ninetales.app.handler;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import fox.ninetales.FXPluginManager;

import java.lang.ref.WeakReference;

public class ActivityHandler {

    private WeakReference<FXPluginManager> weakPluginManager;

    public ActivityHandler(FXPluginManager pluginManager) {
        weakPluginManager = new WeakReference<>(pluginManager);
    }

    /**
     * Returns null once the manager has been collected, and each handle method calls it without a
     * check, so the manager must stay referenced elsewhere for as long as these handlers are
     * called.
     */
    private FXPluginManager getPluginManager() {
        return weakPluginManager.get();
    }

    public void handleStart() {
        getPluginManager().onStart();
    }

    public void handleResume(boolean keepRunning) {
        getPluginManager().onResume(keepRunning);
    }

    public void handlePause(boolean keepRunning) {
        getPluginManager().onPause(keepRunning);
    }

    public void handleStop() {
        getPluginManager().onStop();
    }

    public void handleDestroy() {
        getPluginManager().onDestroy();
    }

    public void handleNewIntent(Intent intent) {
        getPluginManager().onNewIntent(intent);
    }

    public void handleSaveInstanceState(Bundle outState) {
        Bundle pluginBundle = getPluginManager().onSaveInstanceState();
        outState.putBundle("plugin", pluginBundle);
    }

    public void handleConfigurationChanged(Configuration configuration) {
        getPluginManager().onConfigurationChanged(configuration);
    }

}

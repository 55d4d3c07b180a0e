package app.webkit.adapter;

import android.webkit.WebSettings;

import fox.ninetales.engine.FXWebSettings;

/**
 * Maps FXWebSettings onto one Android WebSettings instance. Every getter and setter forwards
 * directly, so values and defaults are whatever WebSettings holds.
 */
public class WebSettingsAdapter implements FXWebSettings {
    public WebSettings settings;

    public WebSettingsAdapter(WebSettings settings) {
        this.settings = settings;
    }


    @Override
    public boolean getAllowFileAccess() {
        return settings.getAllowFileAccess();
    }

    @Override
    public boolean getAllowFileAccessFromFileURLs() {
        return settings.getAllowFileAccessFromFileURLs();
    }

    @Override
    public boolean getAllowUniversalAccessFromFileURLs() {
        return settings.getAllowUniversalAccessFromFileURLs();
    }

    @Override
    public int getCacheMode() {
        return settings.getCacheMode();
    }

    @Override
    public boolean getDatabaseEnabled() {
        return settings.getDatabaseEnabled();
    }

    @Override
    public boolean getDomStorageEnabled() {
        return settings.getDomStorageEnabled();
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
    }

    @Override
    public void setAllowFileAccess(boolean enabled) {
        settings.setAllowFileAccess(enabled);
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean enabled) {
        settings.setAllowFileAccessFromFileURLs(enabled);
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean enabled) {
        settings.setAllowUniversalAccessFromFileURLs(enabled);
    }

    /**
     * cacheMode is passed through as is, so it must be one of WebSettings' LOAD_* cache mode
     * constants.
     */
    @Override
    public void setCacheMode(int cacheMode) {
        settings.setCacheMode(cacheMode);
    }

    @Override
    public void setDatabaseEnabled(boolean enabled) {
        settings.setDatabaseEnabled(enabled);
    }

    @Override
    public void setDomStorageEnabled(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }
}

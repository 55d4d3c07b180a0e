/*
 * Hosts the hybrid app in a single activity: onCreate builds a full-screen container, the fragment
 * manager and the shared FXInterface, then runs the boot steps off the UI thread. When boot
 * finishes without a failure or restart status, the main web-view fragment is added; once that
 * fragment reports its web view, the plugin manager, ActivityHandler and bridge are set up and the
 * start URL is installed. The activity also hands out request codes and keeps one-shot listeners
 * for activity results and permission requests, and forwards lifecycle events to the
 * ActivityHandler once it exists.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fox.ninetales.FXIntentInvoker;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXThreadExecutor;
import fox.ninetales.R;
import fox.ninetales.app.handler.ActivityHandler;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.app.handler.WebViewFragmentHandler;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebStateListener;
import fox.ninetales.engine.FXWebView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FXActivity extends Activity implements FXIntentInvoker, BootHandler, WebViewFragmentHandler {

    /**
     * Id of the RelativeLayout created in boot; the fragment manager places fragments into this
     * container.
     */
    private int contentViewId;

    private BootManager bootManager;

    /**
     * Listeners waiting on startActivityForResult, keyed by request code; every access is guarded
     * by lock.
     */
    protected SparseArray<FXIntentListener> intentListenerRegister = new SparseArray<>();

    private SparseArray<FXPermissionListener> permissionListenerRegister = new SparseArray<>();

    protected Lock lock = new ReentrantLock();

    /**
     * Last request code handed out; only read and written under lock.
     */
    private int seed;

    private FXFragmentManager fragmentManager;

    private FXWebView webView;

    private FXPluginManager pluginManager;

    private FXInterface fxInterface;

    /**
     * Codes count up from 1; after Integer.MAX_VALUE the increment wraps negative, seed is reset
     * to 0 and 0 is returned, so codes are never negative.
     */
    @Override
    public int getRequestCode(){
        lock.lock();
        try{
            seed++;
            if(seed < 0){
                seed = 0;
            }
            return seed;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void invoke(Intent intent) {
        startActivity(intent);
    }

    /**
     * The listener is stored before the activity starts, so the result callback can find it; a
     * code reused before its result arrives replaces the earlier listener.
     */
    @Override
    public void invoke(int requestCode, Intent intent, FXIntentListener listener) {
        lock.lock();
        try{
            intentListenerRegister.put(requestCode, listener);
        }finally {
            lock.unlock();
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Each listener is removed as it is read, so it fires at most once, and its exceptions are
     * logged rather than escaping the callback. Codes with no listener are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FXIntentListener listener;
        lock.lock();
        try {
            listener = intentListenerRegister.get(requestCode);
            intentListenerRegister.remove(requestCode);
        }finally {
            lock.unlock();
        }
        if (listener != null) {
            try {
                listener.handleResult(requestCode, resultCode, data);
            }catch (Throwable t){
                Log.e("fox",t.getMessage(),t);
            }
        }
    }

    @Override
    public void requestPermissions(final String[] permissions, int requestCode, FXPermissionListener listener) {
        lock.lock();
        try {
            permissionListenerRegister.put(requestCode, listener);
        }finally {
            lock.unlock();
        }
        // If the request itself throws, the entry is dropped so no listener waits for a result
        // that will not come; the throwable is not reported further.
        try {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }catch (Throwable t){
            lock.lock();
            try {
                permissionListenerRegister.remove(requestCode);
            }finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FXPermissionListener listener;
        lock.lock();
        try {
            listener = permissionListenerRegister.get(requestCode);
            permissionListenerRegister.remove(requestCode);
        }finally {
            lock.unlock();
        }
        // The listener is called outside the lock, so other threads registering requests are not
        // held up by it.
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boot();
    }

    private ActivityHandler activityHandler;


    @Override
    public void onBackPressed() {
        // Back is ignored while no fragment is shown yet (during boot) or the top fragment refuses
        // it. super is never called, so back never finishes the activity from here.
        if(fragmentManager.size() > 0 && fragmentManager.peek().isCanBack()) {
            fragmentManager.poll(true);
        }
    }

    /**
     * The order matters: the container must exist before the fragment manager uses its id, and
     * FXInterface before the platform is initialised with it.
     */
    private final void boot(){
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        contentViewId = View.generateViewId();
        relativeLayout.setId(contentViewId);
        addContentView(relativeLayout, relativeLayoutParams);
        fragmentManager = new FXFragmentManager(this, this.contentViewId);
        fxInterface = new FXInterface(this, this,fragmentManager);
        FXPlatform.getInstance().privateInitialize(fxInterface);
        onBootStart(); //启动开始
        // BootManager is created and loaded on a pool thread, so BootHandler callbacks, including
        // onBootException from either catch, may arrive off the UI thread.
        FXThreadExecutor.getInstance().runOnThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bootManager = new BootManager(FXActivity.this);
                    bootManager.load(fxInterface, FXActivity.this);
                }catch (Exception e){
                    String error = e.getMessage();
                    Log.e("fox",error,e);
                    onBootException(error);
                }
            }
        });
    }

    @Override
    public void onBootProcess(String msg, double rate) {

    }

    @Override
    public void onBootFinished(final FXProgressContext.Status[] status, final double rate) { // 启动完成
        // Boot may report completion from a background thread, so handling moves to the UI thread
        // where fragments can be added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBootFinishedOnUIThread(status,rate);
            }
        });
    }

    /**
     * Statuses are scanned in order and the first FAIL, SUCCESS_RESTART or FAIL_RESTART decides:
     * [SUCCESS, FAIL_RESTART, FAIL] reboots at index 1 without reaching FAIL. Only when none
     * appear is the main fragment added.
     */
    protected void onBootFinishedOnUIThread(FXProgressContext.Status[] status,double rate){
        for(int i = 0; i < status.length; i++){
            if(FXProgressContext.Status.FAIL.equals(status[i])){
                cancelBoot();
                return;
            }else if(FXProgressContext.Status.SUCCESS_RESTART.equals(status[i])){
                reBoot();
                return;
            }else if(FXProgressContext.Status.FAIL_RESTART.equals(status[i])){
                reBoot();
                return;
            }
        }
        FXWebViewFragment baseFlowFragment = makeWebViewFragment();
        fragmentManager.add(baseFlowFragment, false);
    }

    @Override
    public void onBootStart() { // 启动开始
    }

    /**
     * Reached through DefaultWebViewFragment once its web view exists; lifecycle callbacks before
     * this point are skipped because activityHandler is still null.
     */
    @Override
    public void onCreatedWebView(final FXWebView fxWebView, final FXProgressView fxProgressView){
        try {
            this.webView = fxWebView;
            this.pluginManager = new FXPluginManager();
            this.pluginManager.init(this.fxInterface, this.webView);
            this.activityHandler = new ActivityHandler(this.pluginManager);
            FXBridgeSet fxBridgeSet = FXBridgeSet.getInstance();
            fxBridgeSet.init(fxInterface, pluginManager);
            String startURL = getStartURL();
            // Installs the main H5 app into the web view with the start URL; the listener drives
            // the progress view from 0 to 100 and hides it when a page finishes.
            fxBridgeSet.install("main", FXAppType.H5_APP, this.webView, startURL, new
                    FXWebStateListener() {
                        @Override
                        public void onProgressChanged(FXWebView view, int progress) {
                            fxProgressView.setProgress(progress);
                        }

                        @Override
                        public void onPageStarted(FXWebView view, String urlString) {
                            fxProgressView.setProgress(0);
                        }

                        @Override
                        public void onPageFinished(FXWebView view, String urlString) {
                            fxProgressView.setProgress(100);
                            fxProgressView.setVisibility(View.INVISIBLE);
                        }
                    });

        }catch (Exception e){
            Log.e("fox",e.getMessage(),e);
        }
    }

    /**
     * The default start URL is empty; subclasses override this to supply the page the main app
     * loads.
     */
    protected String getStartURL() {
        return "";
    }

    /**
     * The fragment is named from the app name string resource, its title bar is hidden, and this
     * activity receives its web view callback.
     */
    protected FXWebViewFragment makeWebViewFragment() {
        String title = getResources().getString(R.string.fox_ninetales_main_app_name);
        DefaultWebViewFragment baseFlowFragment = new DefaultWebViewFragment();
        baseFlowFragment.setName(title);
        baseFlowFragment.setTitle("");
        baseFlowFragment.setTitleBarVisible(false);
        baseFlowFragment.setWebViewFragmentHandler(this);
        return baseFlowFragment;
    }

    public static class DefaultWebViewFragment extends FXWebViewFragment {

        private WebViewFragmentHandler handler;

        public void setWebViewFragmentHandler(WebViewFragmentHandler handler){
            this.handler = handler;
        }

        @Override
        public void onCreatedWebView(FXWebView webView, FXProgressView progressView) {
            handler.onCreatedWebView(webView, progressView);
        }

        /**
         * Removes the bridge installed for this fragment's web view, skipped when no web view was
         * created.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            FXWebView webView = getWebView();
            if(webView!=null) {
                FXBridgeSet fxBridgeSet = FXBridgeSet.getInstance();
                fxBridgeSet.unInstall(webView);
            }
        }
    }



    @Override
    public void onBootException(String exception){
    }

    /**
     * The default response to a FAIL status is to close the activity.
     */
    protected void cancelBoot(){
        finish();
    }

    /**
     * Finishes this activity and relaunches the package's launch activity with
     * FLAG_ACTIVITY_CLEAR_TOP, so boot runs again in a new instance.
     */
    protected void reBoot(){
        this.finish();
        Context context = getBaseContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * This and the lifecycle overrides below forward to ActivityHandler only once onCreatedWebView
     * has created it; events during boot are dropped.
     */
    @Override

    protected void onStart() {
        super.onStart();
        if(activityHandler != null){
            activityHandler.handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(activityHandler != null){
            activityHandler.handleResume(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(activityHandler != null){
            activityHandler.handlePause(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(activityHandler != null){
            activityHandler.handleStop();
        }
    }

    /**
     * Plugins are notified through the handler first, then boot steps are stopped in reverse of
     * their start order; bootManager is still null if the background thread has not created it
     * yet.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(activityHandler != null){
            activityHandler.handleDestroy();
        }
        if(bootManager != null){
            bootManager.unload(fxInterface);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(activityHandler != null){
            activityHandler.handleNewIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(activityHandler != null){
            activityHandler.handleSaveInstanceState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(activityHandler != null){
            activityHandler.handleConfigurationChanged(newConfig);
        }
    }
}

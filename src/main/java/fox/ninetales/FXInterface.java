/*
 * Facade handed to plugins and boot code that forwards activity access, intent launching,
 * permission requests, fragment navigation and thread dispatch. These go to the invoker, the
 * fragment manager and the shared thread executor it was built with. It holds no state beyond
 * those references, so what each call does comes from the delegate.
 */
package fox.ninetales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fox.ninetales.app.FXFragment;
import fox.ninetales.app.FXFragmentManager;

public class FXInterface {

    private Activity activity = null;
    private FXIntentInvoker intentInvoker;
    private FXFragmentManager fragmentManager;

    public FXInterface(Activity activity,
                            FXIntentInvoker intentInvoker,
                            FXFragmentManager fragmentManager) {
      this.activity = activity;
      this.intentInvoker = intentInvoker;
      this.fragmentManager = fragmentManager;
    }

    public Activity getActivity() {
      return activity;
    }

    /**
     * The activity itself serves as the Context.
     */
    public Context getContext() {
      return activity;
    }

    public int getRequestCode() {
      return intentInvoker.getRequestCode();
    }


    public void invoke(Intent intent) {
      intentInvoker.invoke(intent);
    }

    public void invoke(int requestCode, Intent intent, FXIntentListener listener) {
      intentInvoker.invoke(requestCode, intent, listener);
    }

    public String addFragment(FXFragment fragment, boolean anim) {
      return fragmentManager.add(fragment, anim);
    }

    public String addFragment(FXFragment fragment) {
      // The single-argument add, change and close overloads default animation to true.
      return fragmentManager.add(fragment, true);
    }

    public FXFragment peekFragment() {
      return fragmentManager.peek();
    }

    public void pollFragment() {
      // Polls with animation on; no overload here turns it off.
      fragmentManager.poll(true);
    }

    public void changeFragment(String id, boolean anim) {
      fragmentManager.change(id, anim);
    }

    public void changeMainFragment(boolean anim) {
      // The main fragment is requested by passing a null id to change.
      fragmentManager.change(null, anim);
    }

    public void changeFragment(String id) {
      this.changeFragment(id, true);
    }

    public boolean hasFragment(String id) {
      return fragmentManager.has(id);
    }

    public FXFragment getFragment(String id) {
      return fragmentManager.get(id);
    }

    public void closeFragment(String id, boolean anim) {
      fragmentManager.remove(id, anim);
    }

    public void closeFragment(String id) {
      this.closeFragment(id, true);
    }

    public void requestPermissions(String[] permissions, int requestCode, FXPermissionListener listener) {
      intentInvoker.requestPermissions(permissions, requestCode, listener);
    }

    /**
     * Thread dispatch goes through the process-wide FXThreadExecutor singleton, not a
     * per-interface executor.
     */
    public void runOnThread(Runnable runnable) {
      FXThreadExecutor.getInstance().runOnThread(runnable);
    }
    public void runOnUIThread(Runnable runnable) {
      FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }
    /**
     * The queue flag is passed straight to the executor; FXPluginManager.getURL passes false and
     * reads the runnable's result right after this returns.
     */
    public void runOnUIThread(Runnable runnable, boolean queue) {
      FXThreadExecutor.getInstance().runOnUIThread(runnable, queue);
    }
}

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

    public String addFragment(FXFragment fragment, boolean p2r) {
      return fragmentManager.add(fragment, p2r);
    }

    public String addFragment(FXFragment fragment) {
      return fragmentManager.add(fragment, true);
    }

    public FXFragment peekFragment() {
      return fragmentManager.peek();
    }

    public void pollFragment() {
      fragmentManager.poll(true);
    }

    public void changeFragment(String id, boolean p2r) {
      fragmentManager.change(id, p2r);
    }

    public void changeMainFragment(boolean p2r) {
      fragmentManager.change(null, p2r);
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

    public void closeFragment(String id, boolean p2r) {
      fragmentManager.remove(id, p2r);
    }

    public void closeFragment(String id) {
      this.closeFragment(id, true);
    }

    public void requestPermissions(String[] permissions, int rcode, FXPermissionListener listener) {
      intentInvoker.requestPermissions(permissions, rcode, listener);
    }

    public void runOnThread(Runnable runnable) {
      FXThreadExecutor.getInstance().runOnThread(runnable);
    }
    public void runOnUIThread(Runnable runnable) {
      FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }
    public void runOnUIThread(Runnable runnable, boolean queue) {
      FXThreadExecutor.getInstance().runOnUIThread(runnable, queue);
    }
}

/*
 * Process-wide singleton that stores the FXInterface given to privateInitialize and exposes its
 * activity and the shared thread executor.
 */
package fox.ninetales;

import android.app.Activity;
import android.content.Context;

public class FXPlatform {

  private static FXPlatform instance = new FXPlatform();

  public static FXPlatform getInstance() {
    return instance;
  }

  private FXInterface fxInterface;

  public void privateInitialize(FXInterface fxInterface) {

    this.fxInterface = fxInterface;

  }

  public FXInterface getInterface() {
    return fxInterface;
  }

  /**
   * privateInitialize must run first; until then fxInterface is null.
   */
  public Activity getMainActivity() {
    return fxInterface.getActivity();
  }

  public Context getContext() {
    return fxInterface.getActivity();
  }

  public FXThreadExecutor getThreadExecutor() {
    return FXThreadExecutor.getInstance();
  }
}

package fox.ninetales;

import android.content.Intent;

/**
 * Starts intents and asks for permissions on behalf of plugins, handing each result to its
 * listener.
 */
public interface FXIntentInvoker {

    int getRequestCode();

    void invoke(Intent intent);

    void invoke(int requestCode, Intent intent, FXIntentListener listener);

    void requestPermissions(String[] permissions, int requestCode, FXPermissionListener listener);
}

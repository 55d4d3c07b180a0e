/*
 * Callback for one activity result, with its request code, result code and returned intent.
 */
package fox.ninetales;

import android.content.Intent;

public interface FXIntentListener {

    void handleResult(int requestCode, int resultCode, Intent data);
}

/*
 * Callback for the answer to one permission request, with the permissions and their grant results.
 */
package fox.ninetales;

public interface FXPermissionListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

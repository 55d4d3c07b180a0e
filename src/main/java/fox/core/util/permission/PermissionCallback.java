/*
 * Receives a permission request's outcome: granted permissions, or declined ones.
 */
package fox.core.util.permission;

public interface PermissionCallback {

	void onPermissionGranted(String[] permissions);

	void onPermissionDeclined(String[] permissions);
}

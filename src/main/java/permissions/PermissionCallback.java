/*
 * Receives the outcome of one PermissionUtils.requestPermissions call: granted or denied.
 */
package permissions;

public interface PermissionCallback {
	void onGranted();

	void onDenied();
}

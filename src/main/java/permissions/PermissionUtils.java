/*
 * Static permission helper holding one pending callback. requestPermissions stores the callback
 * and asks with a fixed request code. The result, forwarded by AppCompatBaseActivity, resolves the
 * callback once and then clears it. A second request made before the answer replaces the first
 * callback.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

	private static final int REQUEST_CODE = 42;
	private static Context context;
	private static PermissionCallback callback;

	public static void init(Context context) {
		// init must run before hasPermission, which reads this context. Keeping the application
		// context avoids holding on to an activity.
		PermissionUtils.context = context.getApplicationContext();
	}

	public static boolean hasPermission(String permission) {
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean shouldShowRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		PermissionUtils.callback = callback;
		ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
	}

	// Called by the activity with the user's answer to the last request.
	public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// Results for other request codes, or with no pending callback, are ignored.
		if (requestCode != REQUEST_CODE || callback == null) return;
		// Empty results, as from a cancelled dialog, count as denied. For example, {0, -1} is
		// denied because one entry is not PERMISSION_GRANTED.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
		if (granted) callback.onGranted();
		else callback.onDenied();
		callback = null;
	}
}

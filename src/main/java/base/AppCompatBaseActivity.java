/*
 * Applies a theme before the activity builds its views, and passes permission results on to
 * PermissionUtils so that pending requestPermissions callbacks fire.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import permissions.PermissionUtils;
import theme.ThemeProvider;

public abstract class AppCompatBaseActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This has to run before super.onCreate. A ThemeProvider supplies a resource id directly;
		// for any other activity, getThemeName's style is looked up by name, and an unknown name
		// yields 0.
		setTheme(this instanceof ThemeProvider ? ((ThemeProvider) this).getAppTheme()
				: getResources().getIdentifier(getThemeName(), "style", getPackageName()));
		super.onCreate(savedInstanceState);
	}

	public abstract String getThemeName();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
	}
}

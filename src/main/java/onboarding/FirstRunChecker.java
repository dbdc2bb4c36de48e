/*
 * Keeps the first-run flag in the default shared preferences under first_run.
 */
package onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FirstRunChecker {

	private final SharedPreferences preferences;

	public FirstRunChecker(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isFirstRun() {
		// Defaults to true, so a fresh install counts as a first run.
		return preferences.getBoolean("first_run", true);
	}

	public void setFirstRun(boolean firstRun) {
		preferences.edit().putBoolean("first_run", firstRun).apply();
	}
}

/*
 * Preference screen loaded from R.xml.preferences. As a PreferenceActivity, it does not get
 * AppCompatBaseActivity's theme selection.
 */
package ma.mk.imusic.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ma.mk.imusic.R;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

/*
 * Opens the search screen, the settings screen and the system audio effect panel from any
 * activity.
 */
package ma.mk.imusic.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.RemoteException;

import ma.mk.imusic.activities.BaseActivity;
import ma.mk.imusic.activities.SearchActivity;
import ma.mk.imusic.activities.SettingsActivity;

public class NavigationUtils {

	/**
	 * Request code for launching the effect panel.
	 */
	private static final int EQUALIZER = 666;

	public static void openSearch(Activity activity) {
		activity.startActivity(new Intent(activity, SearchActivity.class));
	}

	public static void openSettings(Activity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	public static void openEqualizer(Activity activity) {
		// Stays 0 when no service is bound or the remote call fails.
		int audioSession = 0;
		try {
			if (BaseActivity.serviceInstance != null) audioSession = BaseActivity.serviceInstance.getAudioSessionId();
		} catch (RemoteException ignored) {
		}
		// The session id and package name tell the effect panel which app's audio to adjust.
		activity.startActivityForResult(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
				.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession)
				.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName()), EQUALIZER);
	}
}

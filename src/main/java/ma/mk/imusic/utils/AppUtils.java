/*
 * Environment checks: whether some installed activity handles the audio effect panel intent, and
 * whether the device runs Android 10 or later.
 */
package ma.mk.imusic.utils;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Build;

public class AppUtils {

	public static boolean isEqualizerSupported(Context context) {
		return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
				.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean isScopedStorageEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}

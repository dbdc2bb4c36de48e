/*
 * Maps the dark_theme preference, off by default, to a style name that callers resolve by name.
 */
package ma.mk.imusic.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class ThemeUtils {

	public static String getThemeName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false)
				? "AppThemeNormalBlack" : "AppThemeNormalLight";
	}
}

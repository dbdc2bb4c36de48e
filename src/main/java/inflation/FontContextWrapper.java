package inflation;

import android.content.Context;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class FontContextWrapper {

	public static Context wrap(Context base) {
		return ViewPumpContextWrapper.wrap(base);
	}
}

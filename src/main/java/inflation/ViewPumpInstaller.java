package inflation;

import io.github.inflationx.viewpump.ViewPump;

public class ViewPumpInstaller {

	public static ViewPump.Builder builder() {
		return ViewPump.builder();
	}

	public static void install(ViewPump viewPump) {
		ViewPump.init(viewPump);
	}
}

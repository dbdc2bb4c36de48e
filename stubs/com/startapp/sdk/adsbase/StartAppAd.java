// Stand-in for the StartApp ad SDK; it shows no ads.
package com.startapp.sdk.adsbase;

public class StartAppAd {

	/**
	 * Empty here; in the StartApp SDK this call turns off its launch splash ad.
	 */
	public static void disableSplash() {
	}
}

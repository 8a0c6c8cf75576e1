// Stand-in for the ad SDK's banner sizes: ads are not rebuilt here.
package com.google.ads;

public class AdSize {

	/**
	 * BANNER has no width or height here, unlike the SDK's, which is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}

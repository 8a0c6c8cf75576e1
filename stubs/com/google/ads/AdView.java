// Stand-in for the ad SDK's banner view: ads are not rebuilt here. It is an empty View that
// takes the place of the banner in the screen's adview container and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// The size and the ad unit id are dropped, unlike the SDK's view.
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}

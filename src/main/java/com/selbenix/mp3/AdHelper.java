package com.selbenix.mp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad network is called and no ad is shown. The screens' ad layout
 * is hidden, and a launch "after an ad" runs at once.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Loads an ad into the screen's ad layout: with no ad network, the layout is hidden instead.
	 */
	public static void load(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) adLayout.setVisibility(View.GONE);
	}

	/**
	 * Asks for a fresh ad when the screen comes back; there is none to ask for.
	 */
	public static void refresh() {
	}

	/**
	 * Runs the launch after an interstitial ad; with no ad, at once.
	 */
	public static void launchAfterAd(Activity activity, DeferredActivityLaunch launch) {
		launch.run();
	}
}

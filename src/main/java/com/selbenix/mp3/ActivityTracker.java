package com.selbenix.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hears the screens' lifecycle. No analytics service is called. Its ad call is part of the ad
 * stand-in (AdHelper): no ad network is called and no ad is shown.
 */
public class ActivityTracker {

	public static void activityStarted(Activity activity) {
	}

	public static void activityStopped(Activity activity) {
	}

	/**
	 * Loads an ad into an episode screen's ad layout, as AdHelper.load does for the list screens.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		AdHelper.load(activity, adLayout);
	}
}

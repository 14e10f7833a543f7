package com.selbenix.mp3;

import android.app.Activity;

/**
 * Hears the screens' lifecycle. No analytics service is called.
 */
public class ActivityTracker {

	public static void activityStopped(Activity activity) {
	}
}

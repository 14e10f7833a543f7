package com.selbenix.mp3;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity launch held back until an ad has been shown; run() starts it.
 */
public class DeferredActivityLaunch implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public DeferredActivityLaunch(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}

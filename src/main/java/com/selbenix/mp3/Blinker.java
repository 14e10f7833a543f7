package com.selbenix.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(); the screens
 * toggle their time label with it.
 */
public class Blinker {

	static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable action) {
		this.action = action;
	}

	/**
	 * Starting again while running restarts the interval; it never runs the action twice a tick.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}

package com.selbenix.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name, and answers
 * SAVED, CANCELLED (the service was stopped first) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * AudioCacheService starts it with startForegroundService, so it enters the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent != null ? intent.getStringExtra("com.selbenix.mp3.extra.FILENAME") : null;
		String action = "com.selbenix.mp3.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (cancelled) {
			action = "com.selbenix.mp3.AudioCacheSaver.broadcast.CANCELLED";
		} else if (map != null) {
			try {
				write(this, fileName, map);
				action = "com.selbenix.mp3.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | IllegalArgumentException e) {
				// ERROR
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Writes map to the app file fileName.
	 */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * The foreground notification of the cache's file work, on AudioCacheService's channel.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}
}

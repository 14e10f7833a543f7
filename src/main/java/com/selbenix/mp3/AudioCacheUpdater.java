package com.selbenix.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY's file PATH as downloaded in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under it, else the file's contents) and saves that file. Answers SAVED,
 * CANCELLED (the service was stopped first) or ERROR with the request's extras, among them KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * AudioCacheService starts it with startForegroundService, so it enters the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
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
		if (intent == null || !"com.selbenix.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.selbenix.mp3.extra.KEY");
		String path = intent.getStringExtra("com.selbenix.mp3.extra.PATH");
		String action = "com.selbenix.mp3.AudioCacheUpdater.broadcast.ERROR";
		if (cancelled) {
			action = "com.selbenix.mp3.AudioCacheUpdater.broadcast.CANCELLED";
		} else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null) {
					map = AudioCacheLoader.read(this, fileName);
				}
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheService.registerCacheMap(fileName, map);
				AudioCacheSaver.write(this, fileName, map);
				action = "com.selbenix.mp3.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException | IllegalArgumentException e) {
				// ERROR
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}

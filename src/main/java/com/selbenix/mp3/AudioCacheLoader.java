package com.selbenix.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped first) or
 * ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
		String action = "com.selbenix.mp3.AudioCacheLoader.broadcast.ERROR";
		if (fileName != null && fileName.length() > 0) {
			try {
				AudioCacheMap map = read(this, fileName);
				if (map == null) {
					action = "com.selbenix.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				} else if (cancelled) {
					action = "com.selbenix.mp3.AudioCacheLoader.broadcast.CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(fileName, map);
					action = "com.selbenix.mp3.AudioCacheLoader.broadcast.LOADED";
				}
			} catch (IOException | IllegalArgumentException e) {
				// ERROR
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
		reply.putExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * The map in the app file fileName, or null when there is no such file.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		if (!file.exists()) {
			return null;
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			map.read(in);
		} finally {
			in.close();
		}
		return map;
	}
}

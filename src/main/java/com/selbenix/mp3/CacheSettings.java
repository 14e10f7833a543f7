package com.selbenix.mp3;

import android.os.Environment;

/**
 * Settings and checks for the download cache.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/**
	 * True when external storage, where the cache directory is, is mounted and writable.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True: the list's cache check clears entries whose downloaded file is no longer there.
	 */
	public static boolean isDeleteUnavailable() {
		return true;
	}

	/**
	 * True: the list's cache check starts the downloads of queued episodes.
	 */
	public static boolean isAutoDownload() {
		return true;
	}
}

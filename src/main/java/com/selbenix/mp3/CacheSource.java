package com.selbenix.mp3;

/**
 * What the list adapters read about cached items; AudioCacheService implements it.
 */
public interface CacheSource {
	/**
	 * Told of every status change of an item.
	 */
	interface StatusCallback {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	int getItemPriority(String fromUri);

	CacheItem.Status getItemStatus(String fromUri);
}

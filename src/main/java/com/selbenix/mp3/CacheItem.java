package com.selbenix.mp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the source URI, the local file it downloads to, whether that
 * file is in (flagged), a priority (the screens keep the resume position there) and a status.
 */
public class CacheItem {
	/**
	 * The cache or playback state of an item. The STATUS extra of STATUS_CHANGE carries name().
	 */
	public enum Status {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		private final int labelId;

		Status(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * The text the screens show for this status; NONE gives "".
		 */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public String uri = "";
	public String path = "";
	/**
	 * The last segment of path.
	 */
	public String fileName = "";
	public boolean flagged;
	public int priority;
	public Status status = Status.NONE;

	/**
	 * An item for no URI, with status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem c = new CacheItem();
		c.uri = uri;
		c.path = path;
		c.fileName = fileName;
		c.flagged = flagged;
		c.priority = priority;
		c.status = status;
		return c;
	}
}

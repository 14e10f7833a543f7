package com.selbenix.mp3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items keyed by source URI: each one's local path, flag, priority and status.
 * AudioCacheSaver and AudioCacheLoader write and read it as an app file; the helper services use
 * it on their own threads, so every access locks the map.
 */
public class AudioCacheMap {
	/**
	 * Stands for "no map" where a map reference must not be null.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static final int FILE_VERSION = 1;

	/**
	 * Told the result of deleting an item's file.
	 */
	public interface Listener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	Listener listener;
	/**
	 * Told of every change of an item's status, outside the lock.
	 */
	CacheSource.StatusCallback statusListener;
	private final Map<String, CacheItem> items;

	/**
	 * size is the number of items room is made for at first.
	 */
	public AudioCacheMap(int size, Listener listener) {
		this.items = new LinkedHashMap<>(Math.max(size, 1));
		this.listener = listener;
	}

	/**
	 * The item's creation on first use: every setter makes an entry for a new URI.
	 */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.uri = fromUri;
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * A copy of the item, or CacheItem.empty() for an unknown URI.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/**
	 * True when the map holds an entry for the URI.
	 */
	public synchronized boolean isDownloaded(String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * True when the URI's file is in (its flag is set).
	 */
	public synchronized boolean isReady(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.flagged;
	}

	/**
	 * "" for an unknown URI.
	 */
	public synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String fromUri, String path) {
		CacheItem item = obtain(fromUri);
		item.path = path != null ? path : "";
		item.fileName = new File(item.path).getName();
	}

	public synchronized String getFileName(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.fileName : "";
	}

	public synchronized void setFlag(String fromUri, boolean flag) {
		obtain(fromUri).flagged = flag;
	}

	/**
	 * 0 for an unknown URI.
	 */
	public synchronized int getPriority(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.priority : 0;
	}

	public synchronized void setPriority(String fromUri, int priority) {
		obtain(fromUri).priority = priority;
	}

	/**
	 * NONE for an unknown URI.
	 */
	public synchronized CacheItem.Status getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String fromUri, CacheItem.Status status) {
		setStatusWithPriority(fromUri, null, status);
	}

	public void setStatusWithPriority(String fromUri, int priority, CacheItem.Status status) {
		setStatusWithPriority(fromUri, Integer.valueOf(priority), status);
	}

	private void setStatusWithPriority(String fromUri, Integer priority, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			if (priority != null) {
				item.priority = priority;
			}
			changed = item.status != status;
			item.status = status;
		}
		CacheSource.StatusCallback callback = statusListener;
		if (changed && callback != null) {
			callback.onStatusChanged(fromUri, status);
		}
	}

	/**
	 * The folder downloads go to: the shared Podcasts folder of external storage.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	/**
	 * The path to download fromUri to: the path it already has, else its last URI segment in
	 * getDirectory(), numbered ("name-1.mp3") past files that exist and other items' paths.
	 */
	public synchronized String generatePath(String fromUri) {
		CacheItem own = items.get(fromUri);
		if (own != null && own.path.length() > 0) {
			return own.path;
		}
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File directory = new File(getDirectory());
		File file = new File(directory, name);
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
			file = new File(directory, base + "-" + n + extension);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes in the other map's items; for a URI in both, the other map's item wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> taken = new ArrayList<>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				taken.add(item.copy());
			}
		}
		synchronized (this) {
			for (CacheItem item : taken) {
				items.put(item.uri, item);
			}
		}
	}

	/**
	 * Writes a version, the item count, then each item's URI, path, flag, priority and status.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.uri);
			out.writeUTF(item.path);
			out.writeBoolean(item.flagged);
			out.writeInt(item.priority);
			out.writeUTF(item.status.name());
		}
	}

	/**
	 * Reads what write wrote into this map.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = obtain(in.readUTF());
			item.path = in.readUTF();
			item.fileName = new File(item.path).getName();
			item.flagged = in.readBoolean();
			item.priority = in.readInt();
			try {
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown status", e);
			}
		}
	}
}

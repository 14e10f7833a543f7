package com.selbenix.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to its Listener on the main thread;
 * ListenerInfo.empty() when nothing was found. A cancelled task calls no listener.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, ListenerInfo> {

	public interface Listener {
		void onMetadataLoaded(ListenerInfo info);
	}

	private final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Runs off the main thread; null for nothing found.
	 */
	protected abstract ListenerInfo read(Source source);

	@Override
	protected final ListenerInfo doInBackground(Source... sources) {
		ListenerInfo info = sources.length > 0 && sources[0] != null ? read(sources[0]) : null;
		return info != null ? info : ListenerInfo.empty();
	}

	@Override
	protected void onPostExecute(ListenerInfo info) {
		if (listener != null) listener.onMetadataLoaded(info);
	}

	/**
	 * The title tag and bitrate of the source set on retriever, which this releases; null when it
	 * has neither.
	 */
	static ListenerInfo readTags(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (title == null && bitrate == null) return null;
			int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
			return new ListenerInfo(0, 0, 0, 0, 0, kbps, title);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// nothing more to free
			}
		}
	}
}

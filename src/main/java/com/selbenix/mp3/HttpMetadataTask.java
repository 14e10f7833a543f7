package com.selbenix.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, given its URL.
 */
public class HttpMetadataTask extends MetadataTask<String> {

	public HttpMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ListenerInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
		} catch (RuntimeException e) {
			// unreachable or not audio: readTags finds no tags
		}
		return readTags(retriever);
	}
}

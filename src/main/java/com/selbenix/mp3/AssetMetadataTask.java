package com.selbenix.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets, then closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ListenerInfo read(AssetFileDescriptor asset) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} catch (RuntimeException e) {
			// not audio: readTags finds no tags
		}
		try {
			return readTags(retriever);
		} finally {
			try {
				asset.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}

package com.selbenix.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * success is true when every path given was deleted.
	 */
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}

/*
 * Downloads run one at a time on the IntentService worker thread, while cancels are recorded on
 * the main thread in onStartCommand. A cancel is a time stored per URI in a concurrent map, and
 * the worker checks it through isCancelled three times: before connecting, before each buffer is
 * written, and after the read loop. Every broadcast is built by reply, so listeners can match any
 * event to its request by FROM_URI.
 */
package com.selbenix.mp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports it as local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The bytes go
 * to TO_PATH + ".part", which takes the place of TO_PATH only once complete.
 */
public class FileDownloader extends IntentService {
	/**
	 * Cancel intents also reach onHandleIntent through the queue, which ignores them.
	 */
	private static final String CANCEL = "com.selbenix.mp3.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL = 500;
	/**
	 * The TIMESTAMP of the latest CANCEL per URI; it stops downloads requested at or before it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while a download is in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
			if (fromUri != null) {
				// With no TIMESTAMP the cancel takes the current time. It then stops every request
				// for this URI sent up to now.
				cancelTimes.put(fromUri, intent.getLongExtra("com.selbenix.mp3.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// Passing the intent on queues it for onHandleIntent, cancels included.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.selbenix.mp3.extra.TO_PATH");
		// A request without TIMESTAMP reads 0, so any cancel ever recorded for its URI stops it.
		long timestamp = intent.getLongExtra("com.selbenix.mp3.extra.TIMESTAMP", 0);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			broadcastError(intent, getString(R.string.download_error_request));
			return;
		}
		// Catches a cancel that arrived while this request waited behind earlier downloads, before
		// any connection is opened.
		if (isCancelled(fromUri, timestamp)) {
			broadcast(reply("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}
		broadcast(reply("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADING", intent));
		File file = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.selbenix.mp3.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Only 200 counts as success. Any other code, say 404, becomes an ERROR naming the
			// code and URI.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, getString(R.string.download_error_http, code, fromUri));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selbenix.mp3.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Drops parameters and case before the lookup, so "Text/HTML; charset=UTF-8" is
				// checked as "text/html".
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					broadcastError(intent, getString(R.string.download_error_type, mimeType, fromUri));
					return;
				}
			}
			// The length is -1 when the server sends none. Clamping it to 0 makes TOTAL_BYTES 0
			// mean unknown.
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0; ) {
					// Checked before each write, so a cancel stops the download within one
					// 8192-byte buffer.
					if (isCancelled(fromUri, timestamp)) {
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					// Throttles PROGRESS to one every 500 ms. The first buffer always reports,
					// since lastProgress starts at 0.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						broadcastProgress(intent, bytes, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel leaves the loop through break like a normal end of stream, so it must be
			// checked again here. The finally block then removes the partial file.
			if (isCancelled(fromUri, timestamp)) {
				broadcast(reply("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED", intent));
				return;
			}
			// Clears any earlier copy at TO_PATH before the finished part takes its place.
			file.delete();
			if (!part.renameTo(file)) {
				throw new IOException("Unable to rename " + part + " to " + toPath);
			}
			// Sends the final byte count, which throttling may have held back.
			broadcastProgress(intent, bytes, total);
			broadcast(reply("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED", intent));
		} catch (IOException | RuntimeException e) {
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Gone already after a rename; otherwise what is left of an unfinished download.
			part.delete();
		}
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		// The >= means a cancel carrying the same time as the request stops it.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * A broadcast for the request, with the extras every reply carries.
	 */
	private static Intent reply(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selbenix.mp3.extra.FROM_URI", request.getStringExtra("com.selbenix.mp3.extra.FROM_URI"));
		intent.putExtra("com.selbenix.mp3.extra.TO_PATH", request.getStringExtra("com.selbenix.mp3.extra.TO_PATH"));
		intent.putExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", request.getBooleanExtra("com.selbenix.mp3.extra.AUTOPLAY", false));
		// Copied only when present, so a request without it gets replies without it.
		if (request.hasExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT")) {
			intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT"));
		}
		return intent;
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent intent = reply("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS", request);
		intent.putExtra("com.selbenix.mp3.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.selbenix.mp3.extra.TOTAL_BYTES", total);
		broadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = reply("com.selbenix.mp3.FileDownloader.broadcast.ERROR", request);
		intent.putExtra("com.selbenix.mp3.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

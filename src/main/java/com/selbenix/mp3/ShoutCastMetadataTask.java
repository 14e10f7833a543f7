package com.selbenix.mp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's listener statistics from its server's /7.html page, given the
 * stream's URL. The page's body holds "current listeners,stream status,peak listeners,max
 * listeners,unique listeners,bitrate,song title".
 */
public class ShoutCastMetadataTask extends MetadataTask<String> {

	static final int TIMEOUT_MILLIS = 10000;

	public ShoutCastMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ListenerInfo read(String streamUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers answer /7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			for (int n; !isCancelled() && body.size() < 16384 && (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
			in.close();
			return parse(body.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The statistics in a /7.html page, or null when it holds none.
	 */
	@SuppressWarnings("deprecation")
	static ListenerInfo parse(String page) {
		// the song title, the last field, may itself hold commas
		String[] fields = Html.fromHtml(page.replaceAll("(?is)<head>.*</head>", "")).toString().trim().split(",", 7);
		if (fields.length < 6) return null;
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
			return new ListenerInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
					fields.length > 6 ? fields[6].trim() : "");
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

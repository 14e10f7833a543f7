/*
 * Stand-in: the podcast host. The podcast feeds' server can't be had, so this small HTTP server
 * serves the stubs/ folder (an RSS feed per podcast family and short audio files) on
 * http://127.0.0.1:8931/ in its place. Tests start it in-process; main() runs it alone.
 */
package com.selbenix.mp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Serves a folder over HTTP on 127.0.0.1:8931: its files with their content type, 404 for what it
 * lacks. Feeds are at podcasts/NNNNN/feed.xml, their episodes at podcasts/NNNNN/episodeK.wav.
 */
public final class PodcastHost {
	public static final int PORT = 8931;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

	private static HttpServer server;

	private PodcastHost() {
	}

	/**
	 * The feed URL of a family, e.g. feedUrl(31150).
	 */
	public static String feedUrl(int family) {
		return BASE_URL + "podcasts/" + family + "/feed.xml";
	}

	/**
	 * The URL of episode (1 to 3) of a family.
	 */
	public static String episodeUrl(int family, int episode) {
		return BASE_URL + "podcasts/" + family + "/episode" + episode + ".wav";
	}

	/**
	 * Serves the stubs folder of the working directory (the project root).
	 */
	public static void start() throws IOException {
		start(new File("stubs"));
	}

	/**
	 * Serves root. Does nothing if this class already serves; if the port is taken by a host that
	 * serves the feeds (as another class loader's copy of this one), that one is used.
	 */
	public static synchronized void start(File root) throws IOException {
		if (server != null) {
			return;
		}
		final File folder = root.getCanonicalFile();
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			if (isServing()) {
				return;
			}
			throw e;
		}
		s.createContext("/", exchange -> serve(folder, exchange));
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static boolean isServing() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl(31150)).openConnection();
			try {
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		try {
			File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator);
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found\n".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, head ? -1 : body.length);
			if (!head) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/rss+xml";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		} else if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	/**
	 * Serves the folder args[0] (default: stubs) until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs"));
		System.out.println("Podcast host stand-in serving on " + BASE_URL);
	}
}

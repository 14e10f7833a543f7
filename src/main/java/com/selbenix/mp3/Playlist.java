package com.selbenix.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The ordered items a screen shows and AudioService plays, with a current index (-1 for none).
 * The id names the playlist (isSamePlaylist compares it); it is also the asset folder of bundled
 * items, and its first path part ("Podcast31150" of "Podcast31150/podcast_playlist_2") is the
 * hint by which an episode screen knows a playlist of its family when activityClassName is unset,
 * as it is on an expanded playlist.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** Items keep the order of the resource arrays and feeds. */
	public enum SortOrder {
		MANUAL
	}

	/** Why advance is called: the user asked for the next item, or the current one ended. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/** Draws the shuffled play orders of all playlists. */
	private static Random random = new Random();

	public final String id;
	public final String folder;
	public final String activityClassHint;
	public String title;
	public String author;
	public String link;
	public String description;
	public String imageUrl;
	/** The episode screen that shows this playlist's items. */
	public String activityClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public SortOrder sortOrder = SortOrder.MANUAL;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The item indexes in shuffled order; made when first needed while shuffling. */
	private int[] shuffleOrder;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
		folder = id;
		activityClassHint = id == null ? "" : id.split("/", 2)[0];
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null if there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index that names no item clears the current index to -1. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The uri of the item at index, or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOf(String uri) {
		for (int i = 0; uri != null && i < items.size(); ++i) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/** The index of the first item that isSameAs item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; item != null && i < items.size(); ++i) {
			if (item.isSameAs(items.get(i))) return i;
		}
		return -1;
	}

	/** The same playlist (the same id), whatever its items and place; false for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && AudioItem.eq(id, other.id);
	}

	/**
	 * The same playlist holding the same items at the same current index, with the same modes,
	 * titles and screen.
	 */
	public boolean matches(Object o) {
		if (!(o instanceof Playlist)) return false;
		Playlist p = (Playlist) o;
		if (!isSamePlaylist(p) || currentIndex != p.currentIndex || items.size() != p.items.size()
				|| repeatMode != p.repeatMode || shuffleMode != p.shuffleMode || sortOrder != p.sortOrder
				|| !AudioItem.eq(title, p.title) || !AudioItem.eq(activityClassName, p.activityClassName)) {
			return false;
		}
		for (int i = 0; i < items.size(); ++i) {
			if (!items.get(i).hasSameFields(p.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * Moves to the next item. When a track ends under ONE_TRACK it stays on that track. After the
	 * last item (in play order) only ALL_TRACKS goes on, to the first; otherwise nothing moves.
	 * Returns whether there is an item to play.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			// a new round gets a new shuffled order
			shuffleOrder = null;
			position = 0;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/**
	 * Moves to the previous item (in play order). Before the first only ALL_TRACKS goes on, to
	 * the last; otherwise nothing moves. Returns whether it moved.
	 */
	public boolean previous() {
		if (items.isEmpty()) return false;
		int position = playPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) return false;
			position = items.size() - 1;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/** The current item's place in play order; -1 for none. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(currentIndex)) return currentIndex;
		int[] order = shuffleOrder();
		for (int i = 0; i < order.length; ++i) {
			if (order[i] == currentIndex) return i;
		}
		return -1;
	}

	private int itemAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder()[position] : position;
	}

	private int[] shuffleOrder() {
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); ++i) order.add(i);
			Collections.shuffle(order, random);
			shuffleOrder = new int[order.size()];
			for (int i = 0; i < shuffleOrder.length; ++i) shuffleOrder[i] = order.get(i);
		}
		return shuffleOrder;
	}

	/** Starts the shuffled play orders made from now on from a fresh random source. */
	public static void resetDefaults() {
		random = new Random();
	}

	/**
	 * Whether the track arrays name a podcast feed (with a non-empty address), so that the
	 * playlist is made by expanding it rather than straight from the arrays.
	 */
	public static boolean isAvailable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (AudioItem.TrackType.parse(types[i]).isFeed() && files[i] != null && files[i].length() > 0) return true;
		}
		return false;
	}

	private static String entry(String[] array, int i) {
		return array != null && i < array.length ? array[i] : null;
	}

	/**
	 * Builds a playlist straight from the screens' four track arrays, one item per entry.
	 */
	public static class Builder {
		/** The playlist's id. */
		public String name;
		public SortOrder sortOrder = SortOrder.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** The context is the screen that builds; addTracks reads the arrays through its own. */
		public Builder(Context context) {
		}

		public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; ++i) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.parse(entry(types, i))));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(name, null, items);
			playlist.sortOrder = sortOrder;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			return playlist;
		}
	}

	/**
	 * Builds the expanded playlist from the four track arrays: each podcast feed entry is fetched
	 * over HTTP and its RSS items become the episodes, in feed order; any other entry becomes one
	 * item. build runs on the caller's thread; cancel may come from any other.
	 */
	public static class PlaylistBuilder {
		public enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		private final String id;
		private final String title;
		/** Where these are empty, the first feed's channel fills them in. */
		public String author;
		public String link;
		public String description;
		public String imageUrl;
		public String activityClassName;
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		private Channel channel;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Returns the expanded playlist, or null when a feed could not be had or read as RSS, or
		 * when cancelled.
		 */
		public Playlist build() {
			if (!moveTo(State.RUNNING)) return null;
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				for (int i = 0; i < files.length; ++i) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i));
					if (type.isFeed()) {
						items.addAll(fetchFeed(files[i]));
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
					if (isCancelled()) return null;
				}
			} catch (IOException | XmlPullParserException e) {
				if (moveTo(State.FAILED)) e.printStackTrace();
				return null;
			}
			Playlist playlist = new Playlist(id, firstOf(title, channel == null ? null : channel.title), items);
			playlist.author = firstOf(author, channel == null ? null : channel.author);
			playlist.link = firstOf(link, channel == null ? null : channel.link);
			playlist.description = firstOf(description, channel == null ? null : channel.description);
			playlist.imageUrl = firstOf(imageUrl, channel == null ? null : channel.imageUrl);
			playlist.activityClassName = activityClassName;
			return moveTo(State.DONE) ? playlist : null;
		}

		public void cancel() {
			state = State.CANCELLED;
			// unblocks a fetch in progress
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A cancel is final: no later step overrides it. */
		private synchronized boolean moveTo(State next) {
			if (state == State.CANCELLED) return false;
			state = next;
			return true;
		}

		private static String firstOf(String given, String fromFeed) {
			return given != null && given.length() > 0 ? given : fromFeed;
		}

		private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			connection = c;
			try {
				if (isCancelled()) throw new InterruptedIOException("cancelled");
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
				InputStream in = c.getInputStream();
				try {
					return parseRss(in);
				} finally {
					in.close();
				}
			} catch (RuntimeException e) {
				// a disconnect by cancel() may fail the request so on this thread
				if (isCancelled()) throw new InterruptedIOException("cancelled");
				throw e;
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** The channel's details and its items that have an enclosure, in feed order. */
		private List<AudioItem> parseRss(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// prefixed names ("itunes:author") are matched as written
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
				throw new IOException("not an RSS feed");
			}
			Channel ch = new Channel();
			List<AudioItem> items = new ArrayList<AudioItem>();
			AudioItem item = null;
			boolean inImage = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (isCancelled()) throw new InterruptedIOException("cancelled");
				String name = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name) && item != null) {
						if (item.uri != null && item.uri.length() > 0) items.add(item);
						item = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(name)) {
					item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
				} else if (item != null) {
					if ("title".equals(name)) item.title = parser.nextText().trim();
					else if ("description".equals(name)) item.description = parser.nextText().trim();
					else if ("pubDate".equals(name)) item.date = parser.nextText().trim();
					else if ("enclosure".equals(name)) item.uri = parser.getAttributeValue(null, "url");
					else if ("itunes:author".equals(name)) item.artist = parser.nextText().trim();
					else if ("itunes:duration".equals(name)) item.duration = parseDuration(parser.nextText());
				} else if (inImage) {
					if ("url".equals(name)) ch.imageUrl = parser.nextText().trim();
				} else if ("image".equals(name)) {
					inImage = true;
				} else if ("itunes:image".equals(name)) {
					if (ch.imageUrl == null) ch.imageUrl = parser.getAttributeValue(null, "href");
				} else if ("title".equals(name)) {
					ch.title = parser.nextText().trim();
				} else if ("link".equals(name)) {
					ch.link = parser.nextText().trim();
				} else if ("description".equals(name)) {
					ch.description = parser.nextText().trim();
				} else if ("itunes:author".equals(name) || "author".equals(name)) {
					ch.author = parser.nextText().trim();
				}
			}
			for (AudioItem episode : items) {
				episode.album = ch.title;
				if (episode.artist == null) episode.artist = ch.author;
			}
			if (channel == null) channel = ch;
			return items;
		}

		/** Seconds from "h:mm:ss", "mm:ss" or "ss"; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		private static class Channel {
			String title;
			String link;
			String description;
			String author;
			String imageUrl;
		}
	}

	/**
	 * A playlist saved in an app file as JSON, with the time it was saved. read and write run on
	 * the caller's thread; another thread may set state to CANCELLED meanwhile.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState {
			IDLE,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		public volatile PlaylistFileState state = PlaylistFileState.IDLE;
		/** When the file read or written was saved, in milliseconds since the epoch. */
		public long savedTime;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == PlaylistFileState.LOADING;
		}

		public boolean isSaving() {
			return state == PlaylistFileState.SAVING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		/** The playlist read; null before a read has succeeded. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** A missing file throws FileNotFoundException; one that isn't a saved playlist, IOException. */
		public void read(Context context, String filename) throws IOException {
			if (!moveTo(PlaylistFileState.LOADING)) return;
			try {
				JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
				if (isCancelled()) return;
				Playlist p = fromJson(json);
				savedTime = json.getLong("savedTime");
				playlist = p;
				moveTo(PlaylistFileState.LOADED);
			} catch (JSONException | IllegalArgumentException e) {
				moveTo(PlaylistFileState.FAILED);
				throw new IOException("not a saved playlist: " + filename, e);
			} catch (IOException e) {
				moveTo(PlaylistFileState.FAILED);
				throw e;
			}
		}

		/**
		 * Writes to a temporary file first and puts it in place only if not cancelled meanwhile, so
		 * a cancel never leaves half a file; a cancelled write throws InterruptedIOException.
		 */
		public void write(Context context, String filename) throws IOException {
			if (playlist == null) throw new IOException("no playlist to save");
			if (!moveTo(PlaylistFileState.SAVING)) throw new InterruptedIOException("cancelled");
			File file = new File(context.getFilesDir(), filename);
			File tmp = new File(context.getFilesDir(), filename + ".tmp");
			try {
				long now = System.currentTimeMillis();
				byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (isCancelled() || !tmp.renameTo(file)) {
					tmp.delete();
					throw isCancelled() ? new InterruptedIOException("cancelled") : new IOException("cannot write " + file);
				}
				savedTime = now;
				moveTo(PlaylistFileState.SAVED);
			} catch (JSONException e) {
				moveTo(PlaylistFileState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(PlaylistFileState.FAILED);
				throw e;
			}
		}

		private synchronized boolean moveTo(PlaylistFileState next) {
			if (state == PlaylistFileState.CANCELLED) return false;
			state = next;
			return true;
		}

		private static String readText(FileInputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist p, long savedTime) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("date", item.date).put("duration", item.duration).put("trackType", item.trackType.name()));
			}
			return new JSONObject().put("savedTime", savedTime).put("id", p.id).put("title", p.title)
					.put("author", p.author).put("link", p.link).put("description", p.description)
					.put("imageUrl", p.imageUrl).put("activityClassName", p.activityClassName)
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
					.put("sortOrder", p.sortOrder.name()).put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); ++i) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
						AudioItem.TrackType.parse(string(o, "trackType")));
				item.artist = string(o, "artist");
				item.album = string(o, "album");
				item.date = string(o, "date");
				item.duration = o.optInt("duration");
				items.add(item);
			}
			Playlist p = new Playlist(string(json, "id"), string(json, "title"), items);
			p.author = string(json, "author");
			p.link = string(json, "link");
			p.description = string(json, "description");
			p.imageUrl = string(json, "imageUrl");
			p.activityClassName = string(json, "activityClassName");
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}

		/** A string member, null when absent (JSONObject.put leaves out null values). */
		private static String string(JSONObject o, String name) {
			return o.isNull(name) ? null : o.optString(name);
		}
	}

	/** What AudioService is doing with this playlist; the screens store and show it. */
	public AudioService.State state = AudioService.State.Stopped;
}

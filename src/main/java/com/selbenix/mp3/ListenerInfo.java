package com.selbenix.mp3;

/**
 * What a metadata task found about a track: for a SHOUTcast stream, its server's listener
 * statistics and the song now playing (name); for a file, its title tag (name) and bitrate.
 * empty() stands for nothing found.
 */
public class ListenerInfo {

	private static final ListenerInfo EMPTY = new ListenerInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * 1 while the stream is up, 0 when it is down.
	 */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	/**
	 * The listeners counted once each.
	 */
	public final int totalListeners;
	/**
	 * In kbit/s.
	 */
	public final int bitrate;
	private final String name;

	public ListenerInfo(int currentListeners, int online, int peakListeners, int maxListeners, int totalListeners, int bitrate, String name) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.totalListeners = totalListeners;
		this.bitrate = bitrate;
		this.name = name != null ? name : "";
	}

	/**
	 * The one "nothing found" instance; callers compare against it with ==.
	 */
	public static ListenerInfo empty() {
		return EMPTY;
	}

	/**
	 * Never null; "" when not known.
	 */
	public String getName() {
		return name;
	}
}

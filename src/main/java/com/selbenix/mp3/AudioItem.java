package com.selbenix.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or track of a playlist. The uri is a web address for remote items and streams, a
 * path for local files, or a name inside the playlist's asset folder for bundled ones. The date is
 * kept as the feed gave it (DateParser reads it), and the duration is in seconds.
 */
public class AudioItem implements Parcelable {
	/**
	 * What an entry of a track types array names. The screens' arrays hold these names; the
	 * letter case is not significant.
	 */
	public enum TrackType {
		/** A file bundled with the app, in the playlist's asset folder. */
		ASSET,
		/** A file on the device. */
		LOCAL,
		/** A file on the web, which can be streamed or downloaded. */
		REMOTE,
		/** A live stream; it can only be streamed. */
		STREAM,
		/** A podcast feed (RSS); expanding the playlist turns it into its episodes. */
		PODCAST;

		public boolean isStream() {
			return this == STREAM;
		}

		public boolean isFeed() {
			return this == PODCAST;
		}

		/**
		 * The type an array entry names. An empty or unknown name is taken as REMOTE, so an entry
		 * is never dropped for its type.
		 */
		public static TrackType parse(String name) {
			if (name != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) return type;
				}
			}
			return REMOTE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String date;
	public int duration;
	public TrackType trackType = TrackType.REMOTE;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		if (trackType != null) this.trackType = trackType;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		trackType = TrackType.values()[in.readInt()];
	}

	/**
	 * The item that stands for "no item": it has no uri, so it is the same as no other item.
	 */
	public static AudioItem none() {
		return new AudioItem(null, null, null, TrackType.REMOTE);
	}

	/**
	 * The same track: both have the same uri. An item without a uri is the same as none.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	/** As isSameAs, for two items either of which may be null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** On the web: a remote file or a stream. */
	public boolean isRemote() {
		return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
	}

	public boolean isLocal() {
		return trackType == TrackType.LOCAL;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A live stream, which can't be downloaded. */
	public boolean isStreamingOnly() {
		return trackType.isStream();
	}

	/** Every field the same, as a saved and read back item is. */
	boolean hasSameFields(AudioItem o) {
		return o != null && eq(uri, o.uri) && eq(title, o.title) && eq(description, o.description)
				&& eq(artist, o.artist) && eq(album, o.album) && eq(date, o.date) && duration == o.duration
				&& trackType == o.trackType;
	}

	static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeInt(duration);
		dest.writeInt(trackType.ordinal());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

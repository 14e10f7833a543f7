package com.selbenix.mp3;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode's local file as the ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The file is the item's own for a local or bundled item (AUDIO_FOLDER is
 * the bundled items' asset folder), else its downloaded copy in the screens' shared cache. It is
 * copied into the public folder for its type and entered in the media store, which the system
 * sound setting points at. Broadcasts RINGTONE_SET, or ERROR with the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.selbenix.mp3.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.selbenix.mp3.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.selbenix.mp3.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.selbenix.mp3.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.selbenix.mp3.SetRingtoneService.ERROR";
	/**
	 * The cache of downloaded episodes that every screen switches to.
	 */
	static final String URL_CACHE = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String error;
		if (item == null || item.uri == null || item.trackType.isStream()) {
			error = getString(R.string.ringtone_error_no_file);
		} else {
			try {
				Uri sound = addToMediaStore(copyToPublicFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type), item, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
				return;
			} catch (IOException | RuntimeException e) {
				error = e.getMessage() != null ? e.getMessage() : getString(R.string.ringtone_error_no_file);
			}
		}
		Intent reply = new Intent(BROADCAST_ERROR);
		reply.putExtra("com.selbenix.mp3.extra.ERROR_MESSAGE", error);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		String sourceName;
		if (item.isAsset()) {
			sourceName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(sourceName);
		} else {
			String path = item.isLocal() ? Uri.parse(item.uri).getPath() : getDownloadedPath(item.uri);
			if (path == null || path.length() == 0 || !new File(path).isFile()) {
				throw new IOException(getString(R.string.ringtone_error_no_file));
			}
			sourceName = path;
			in = new FileInputStream(path);
		}
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(dir.getPath());
		String title = item.title != null ? item.title.replaceAll("[^\\w .-]+", "_").trim() : "";
		int dot = sourceName.lastIndexOf('.');
		String extension = dot > sourceName.lastIndexOf('/') ? sourceName.substring(dot) : ".mp3";
		File target = new File(dir, (title.length() > 0 ? title : "episode") + extension);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return target;
	}

	/**
	 * The path of the item's downloaded copy, or null when it has none.
	 */
	private static String getDownloadedPath(String uri) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(URL_CACHE);
		return cache != null && cache.isReady(uri) ? cache.getPath(uri) : null;
	}

	/**
	 * The file's media store entry, made or, for a file set before, brought up to date.
	 */
	@SuppressWarnings("deprecation")
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Cursor entry = getContentResolver().query(table, new String[]{BaseColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
		try {
			if (entry != null && entry.moveToFirst()) {
				Uri sound = ContentUris.withAppendedId(table, entry.getLong(0));
				getContentResolver().update(sound, values, null, null);
				return sound;
			}
		} finally {
			if (entry != null) entry.close();
		}
		Uri sound = getContentResolver().insert(table, values);
		if (sound == null) throw new IOException(file.getPath());
		return sound;
	}
}

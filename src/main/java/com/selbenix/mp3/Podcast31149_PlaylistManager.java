/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each step also writes a status
 * name to private shared preferences, which other components poll through readStatus and its
 * helpers. A load reads a file, rejects it when it is too old, hands the result to AudioService
 * and keeps it in the static current playlist. An expand rebuilds that playlist from four
 * string-array resources and may save it afterwards, and a save writes the current playlist to a
 * named file. Cancel requests are caught on the main thread in onStartCommand and set the volatile
 * flags that the worker checks after each long step.
 */
package com.selbenix.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31149_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix returns to
	 * callers; extra keys use the separate EXTRA_PREFIX below.
	 */
	private static final String ACTION_PREFIX = "com.selbenix.mp3.Podcast31149.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String SHARED_PREFS_FILENAME = "com.selbenix.mp3.Podcast31149.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String SHARED_PREFS_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.selbenix.mp3.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name,
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can mark the worker's current file or builder as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel request and not cleared anywhere in this class, so later requests handled by
	 * the same instance also see it.
	 */
	private volatile boolean cancelled;
	
	// current playlist; broadcasts carry only its id
	private static Playlist currentPlaylist;

	/**
	 * Created in onCreate, so the broadcast helpers need onCreate to have run first.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	public Podcast31149_PlaylistManager() {
		super("Podcast31149_PlaylistManager");
	}

	/**
	 * set the playlist object - only available to others in this package
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared by every instance of the service and outlives onDestroy
		// while the process lives.
		currentPlaylist = playlist;
	}
	
	/**
	 * gets the playlist object - it isn't available outside this package
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is left to finish, but a read or write under any other status is
		// marked CANCELLED, which the load path checks after read returns.
		if (status != PlaylistManagerStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents, so a cancel would otherwise
		// wait behind the request it should stop; super still queues it, and onHandleIntent then
		// ignores it.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null) 
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			// The running request is not interrupted; it finishes its current step and then sees
			// the flags set above.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0, which
				// loadPlaylist treats as no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel can arrive while loadPlaylist runs, and any of these three flags makes
				// the load report CANCELLED_LOADING as an error.
				if (this.cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder!=null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				
				if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sendBroadcast because local broadcasts are delivered later on
						// the main thread, and receivers then call getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(EXTRA_FILENAME,
										filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager
								.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{
					// did not load (stale, missing or unreadable file); the
					// status extra tells which
					Intent broadcastIntent = new Intent();
					// The status is usually STALE, NOT_FOUND or ERROR_LOADING, but it stays FRESH
					// when toPlaylist itself returns null.
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(EXTRA_STATUS,
									status.name());
					broadcastIntent
							.putExtra(EXTRA_FILENAME,
									filename);
					localBroadcastManager
							.sendBroadcast(broadcastIntent);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set through setCurrentPlaylist; the
				// static is read once, so later changes to it do not affect this request.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four resource ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test: with the flag true, saveAfterExpanding is true
				// and savePlaylist then reports ERROR_SAVING, while an empty filename simply skips
				// the save.
				final boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null){
					Resources res = getResources();
					if (res != null)
					{
						// The new builder takes the old id and title, the lines below copy the
						// other metadata, and its tracks come from the resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (playlistBuilder != null)
						{
							final String[] urls = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.description = oldPlaylist.description;
							builder.author = oldPlaylist.author;
							builder.imageUrl = oldPlaylist.imageUrl;
							builder.activityClassName = oldPlaylist.activityClassName;
							builder.link = oldPlaylist.link;
							playlist = builder.addTracks(urls, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// onStartCommand or onDestroy may cancel the builder while build runs, so the
				// result is dropped and reported as cancelled.
				if (playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
						// EXPANDED is recorded first; a save that follows moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// The write blocks this worker thread, so the next queued request starts
						// only after the file has been written or has failed.
						if (saveAfterExpanding)
						{
							// save on the same thread as we are on now
							savePlaylist(playlist, filename);
						}
				} else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or an empty filename, savePlaylist sets ERROR_SAVING
				// and broadcasts an error.
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when reading is cancelled, fails, finds no file, or finds a stale file; the
	 * status set on the way tells callers which case occurred.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before read, so time spent reading does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;
				// check whether file is still fresh enough for us
				long age = (now - playlistFile.savedTime);
				// With the one-day default of 86,400,000 ms, a file saved two days ago has age
				// 172,800,000 and is STALE; a negative age from a save time in the future is also
				// stale, and a limit of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// too stale, don't use it
					setStatus(PlaylistManagerStatus.STALE);
				} else {
					// convert to playlist object
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it, which keeps NOT_FOUND
				// separate from other read errors.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; every path ends with either a saved
	 * broadcast or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save the playlist
		setStatus(PlaylistManagerStatus.SAVING);
		// Replacing the field lets onDestroy see this file, but onDestroy leaves it alone while
		// the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so readStatus calls from other components see each change as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		this.status = newStatus;
		saveStatus(SHARED_PREFS_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences sharedPrefs;
		if ((sharedPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = sharedPrefs.edit()) != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPrefs;
		if ((sharedPrefs = cw.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE)) != null) {
			if (sharedPrefs.contains(SHARED_PREFS_STATUS))
				status = PlaylistManagerStatus.valueOf(sharedPrefs.getString(
								SHARED_PREFS_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		// True only while an expand has been started and has not yet reached another status.
		return (readStatus(cw) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper cw)
	{
		PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
			ContextWrapper cw)
	{
		PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Builds the explicit intent that starts a load of the given file through this service.
	 */
	static Intent createLoadIntent(Context packageContext,
									   String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Podcast31149_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// retrieve playlist regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends only the filename, since the saved playlist is the current one.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, while the filename and playlist id are added only
		// when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
}

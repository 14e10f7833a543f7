/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist file, accepts it
 * only if it is recent enough, and hands it to AudioService. An expand rebuilds the current
 * playlist with tracks from four string-array resources, and can then save the result. The static
 * currentPlaylist is shared between requests: loads and expands replace it, and expand and save
 * read it. Each status goes through setStatus into both the status field and private shared
 * preferences, so readStatus and its helpers can query progress from other components.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate thread for this Android app.
 */
public class Podcast31151_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix; every action and broadcast string below starts with it, so a
	 * prefix match covers all of them.
	 */
	private static final String ACTION_PREFIX = "com.selbenix.mp3.Podcast31151.PlaylistManager.";
	/**
	 * Request actions: LOAD, EXPAND and SAVE are handled in order on the worker thread, while
	 * CANCEL is acted on at once in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.selbenix.mp3.Podcast31151.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selbenix.mp3.Podcast31151.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selbenix.mp3.Podcast31151.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selbenix.mp3.Podcast31151.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through LocalBroadcastManager; ERROR carries the status name in
	 * EXTRA_STATUS, plus a filename or playlist id when one is known.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.selbenix.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selbenix.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.selbenix.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.selbenix.mp3.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of the string arrays read by the expand request; a missing extra yields 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.selbenix.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selbenix.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selbenix.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selbenix.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honored only when the filename extra is not the empty string; see the expand branch.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selbenix.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the last status under the key STATUS, read
	 * back by readStatus.
	 */
	private static final String PREFS = "com.selbenix.mp3.Podcast31151.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so every instance and thread sees it; holds the last loaded or expanded playlist and
	 * is the input to expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistManagerStatus				status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile. Nothing resets cancelRequested, so it stays set for the
	 * rest of this instance.
	 */
	private volatile boolean					cancelRequested;
	/**
	 * Store of the latest load or save, kept so that a cancel or onDestroy can mark its state
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile		playlistStore;
	/**
	 * Builder of the latest expand, kept so that it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder	playlistBuilder;
	private LocalBroadcastManager broadcastManager;

	public Podcast31151_PlaylistManager() {
		// The name labels the worker thread.
		super("Podcast31151_PlaylistManager");
	}

	/**
	 * Lets other components set or read the shared playlist directly, outside the request queue.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; };
	static Playlist getCurrentPlaylist() { return currentPlaylist; };

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before any request is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left alone so an ongoing write is not marked
		// cancelled; otherwise a store still loading or saving is marked CANCELLED.
		if (status != PlaylistManagerStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// An expand that is still pending or running is cancelled.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only reach it after the
			// current request finishes; the worker checks the flag and the cancelled states after
			// reading or building.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// store or builder still active.
				stopSelf();
			}
		}
		// Passing the intent to super also queues it, so a cancel later reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any file is opened.
				if ((filename == null || "".equals(filename))) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the read, so a cancel that arrives during it is reported as
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// AudioService is told first; then currentPlaylist is replaced and receivers
					// get the filename and the id.
					AudioService.onPlaylistLoaded(playlist);
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					// This covers STALE, NOT_FOUND and ERROR_LOADING, a failed store included.
					// The status extra tells receivers which one.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist does not change the
				// input during the build.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving is then requested, savePlaylist
					// reports ERROR_SAVING and writes nothing.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before building starts skips the resource reads
					// altogether.
					if (cancelRequested) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								String[] urls = resources.getStringArray(resIdFiles);
								String[] titles = resources.getStringArray(resIdTitles);
								String[] descriptions = resources.getStringArray(resIdDescriptions);
								String[] trackTypes = resources.getStringArray(resIdTrackTypes);
								// Local alias of the volatile field, so the metadata copy and the
								// build use one builder even if the field is replaced.
								Playlist.PlaylistBuilder builder = playlistBuilder;
								// The constructor takes only id and title, so the remaining
								// metadata is copied from the current playlist before tracks are
								// added.
								builder.link = playlist.link;
								builder.imageUrl = playlist.imageUrl;
								builder.activityClassName = playlist.activityClassName;
								builder.description = playlist.description;
								builder.author = playlist.author;
								expandedPlaylist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build takes precedence over any playlist that was built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Potentially save the now expanded version of the playlist
						if (saveAfterExpanding) {
							// Runs within the same request after the expanded broadcast, so
							// PLAYLIST_SAVED or ERROR follows PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand; the error goes out with
					// a null playlist id.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
				// filename is reported as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads filename into a new store and returns the playlist only when it is fresh; every other
	 * outcome returns null and leaves the reason in status. Fresh means maxAgeMillisecs is 0 or
	 * less, or the age lies between 0 and the limit: with the one-day default, a file saved 25
	 * hours ago is STALE, and a saved time in the future gives a negative age, which is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		// Put in the field before reading, so a cancel on the main thread can mark this store
		// while read runs.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before the read, so the computed age does not include the time spent
				// reading.
				final long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// A cancelled read sets no status here; onHandleIntent sees the cancelled store
				// and reports it.
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					final long age = now - playlistStore.savedTime;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						retVal = playlistStore.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	/**
	 * Writes playlist to filename through a new store and broadcasts SAVED or ERROR; invalid input
	 * is reported as ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// Replaces the field, so a cancel and onDestroy see the store being written.
		playlistStore = new Playlist.PlaylistFile(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.write(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it, so the static readers in other components see
	 * the same value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker
				// continues.
				editor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN when no status was ever saved; a saved name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus retVal = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			retVal = PlaylistManagerStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * These report only the last persisted status; once an expand ends, EXPANDED or
	 * ERROR_EXPANDING is stored and this returns false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Builds an explicit load request with max age 0, so loadPlaylist accepts the stored file
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always included; filename and playlist id are added only when not
	 * null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

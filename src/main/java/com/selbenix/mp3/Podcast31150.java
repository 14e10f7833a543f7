/*
 * Shows a podcast episode list and drives playback through a bound AudioService, with an
 * AudioCacheService for downloads and a playlist manager service that loads, expands and saves the
 * playlist file. The playlist is either built at once from resource arrays or requested from the
 * manager, whose answer arrives later as a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four receivers, and onStop saves, cancels the
 * background CacheStatusTask, unbinds and unregisters, so service access here assumes the screen
 * is started. Row actions come from a context menu whose group id picks the action and whose item
 * id carries the row position. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps that hold the request in pendingRequestCode and
 * pendingRequestTrack, and track details are fetched by metadata tasks behind a progress dialog
 * before an info dialog shows them.
 */
package com.selbenix.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's row click and row context menu listener and as the click listener for the
 * transport and indicator buttons handled in onClick.
 */
public class Podcast31150 extends AndromoActivity
		implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextMenuListener {

	/**
	 * Per-screen cache file that loadAndMerge reads whenever the cache service is connected or
	 * reused; the LOADED broadcast is acted on only when it names this file or URL_CACHE.
	 */
	private static final String FILENAME_CACHE = "Podcast31150_cache.dat";
	/**
	 * Cache selected with switchCache before FILENAME_CACHE is merged; the same pair runs in the
	 * connection callback and in onStart when an existing binding is reused.
	 */
	private static final String URL_CACHE = "audio_cache.dat";

	/**
	 * Context menu group ids. Each menu entry is added as menu.add(group, position, ...), so
	 * onContextItemSelected reads the action from the group id and the row from the item id. The
	 * first three also serve as permission request codes matched in onRequestPermissionsResult.
	 */
	private static final int RINGTONE_CONTEXT_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_GROUP = 2;
	private static final int ALARM_CONTEXT_GROUP = 3;
	private static final int SHARE_CONTEXT_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_GROUP = 6;
	private static final int ADD_CONTEXT_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int CANCEL_CONTEXT_GROUP = 13;
	private static final int STREAM_CONTEXT_GROUP = 14;
	private static final int PLAY_CONTEXT_GROUP = 15;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int REWIND_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Request code for the system write-settings screen; it is kept apart from the group ids 1 to
	 * 3, which return through onRequestPermissionsResult rather than onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Gates the download and download-and-play entries in onCreateItemContextMenu; shared by all
	 * instances because it is static.
	 */
	private static boolean downloadEnabled;
	/**
	 * One checker for all instances, used by isParentReachable with the material navigation style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private String statusText;
	private int toolbarSwatch;
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it once, and the share actions
	 * use it for the fallback label.
	 */
	int activityIndex = -1;

	/**
	 * Display rotation captured at the end of onCreate; -1 until a display is found.
	 */
	private int rotation = -1;

	/**
	 * Permission request in progress, -1 when none. The code and track survive the rationale
	 * dialog, the system permission prompt and the write-settings screen, and every ending path
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	/**
	 * Held only while the refresh action is in the menu, so showRefreshProgress can swap its
	 * action view; null when needRefresh removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was asked for before the menu existed; onCreateOptionsMenu then shows it.
	 * Saved across recreation under StartProgressWhenActionReady.
	 */
	private boolean refreshPending;

	/**
	 * True when the playlist comes from the manager; decides whether onCreateOptionsMenu keeps the
	 * refresh action.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isAvailable over the track type and file arrays; when true, the playlist
	 * is loaded or expanded by the manager and saved in onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * Asks for track 0 to be played once the service connects or the list refreshes; onCreate sets
	 * it false, and both consumers clear it after use.
	 */
	private boolean startPlayOnConnect;
	private boolean configChanging;

	/**
	 * Track info dialog state. All of these are written to the saved state and read back in
	 * onCreate, so the dialog can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null while the progress dialog is up. Saved under
	 * GettingTrackInfo so a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * Uri compared in isNewBadHtml; a stream whose uri equals it skips the metadata fetch and
	 * shows an empty listener section. Marked volatile so a write is seen across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated view of the info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * One toast reused by setRepeatMode, so repeated taps replace the text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	private int unsetSeekPosition = -536870913;
	private int unsetSeekPositionAlt = -536870913;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when none. It is consumed by whichever
	 * comes first with a playlist and a service: onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Feature switches; shareEnabled gates both the share context entry and its handler, and the
	 * three ringtone flags gate their handlers in onContextItemSelected.
	 */
	private boolean shareMenuEnabled = false;

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioService audioService;
	/**
	 * Bound is true between connection and onStop; binding is set as soon as bindService is
	 * called, so a second onStart before the connection arrives does not bind twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			// Unwraps the service instance from the ServiceBinder handed back by bindService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			audioServiceBound = true;
			hasSeekBar();

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced with this screen's playlist; a
				// different non-empty playlist is left alone so playback of another list is not
				// interrupted.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// the service has no playlist yet; give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayOnReady(true);
				} else {
					// When the service already holds the same playlist, its instance is adopted so
					// this screen and the service share one current index and state, and the
					// adapter is pointed at that instance.
					boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (isSamePlaylist) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						hasCacheSupport();

						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				hasCacheSupport();
				startCacheStatusTask();

				// A pending autoplay track wins over startPlayOnConnect. For example AutoPlayTrack
				// 3 plays track 3 and resets autoPlayTrack to -1, so the later refreshList cannot
				// start it a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayOnConnect = false;
				} else if (startPlayOnConnect) {
					playTrack(0);
					startPlayOnConnect = false;
				}
			}

			// invalidate options menu since repeat and shuffle may have changed
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private CacheSource cacheSource;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			// Order matters: the URL cache is selected first, then this screen's cache file is
			// merged into it. Completion is reported by a LOADED broadcast, which starts another
			// status task.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.switchCache(URL_CACHE);
			audioCacheService.loadAndMerge(FILENAME_CACHE);
			hasCacheSupport();

			// Sets the play-on-ready flag only when the service is holding this screen's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlayOnReady(true);
			}

			// Rows read download status from the cache source, so the adapter receives it as soon
			// as the service exists.
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// The adapter loses its cache source so rows stop querying a service that is gone.
			cacheBound = false;
			cacheSource = null;
			hasCacheSupport();
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private boolean blinkOn = false;
	/**
	 * Each run flips the visibility of the elapsed-time text: the first run hides it because
	 * blinkOn starts false, the second shows it, and so on.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Shows the service position on the seek bar and time text. A position of -1 is shown as 0:00.
	 * It reposts itself every 1000 ms only while the service is playing, so pausing ends the loop;
	 * with no seek bar it stops without reposting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				hasSeekBar();
			}
		}
	};

	/**
	 * Latest background cache check; startCacheStatusTask cancels the earlier one and onStop
	 * cancels this one.
	 */
	private CacheStatusTask cacheStatusTask;

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast31150_activity_title); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, NAVIGATION_MATERIAL); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31150_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only while still -1.
		if (activityIndex == -1) activityIndex = AppUtils.getActivityIndex(this);

		boolean restoringTrackInfo = false;
		// Restores the track info fields, the playlist manager flags and the status text written
		// by onSaveInstanceState; the keys must match there, including LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item means the progress dialog was up, which forces a maximum playlist age
			// of 0 below just as a showing info dialog does.
			if (pendingTrackItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh start takes the request; a recreated screen would play it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayOnConnect = false;

		// While the playlist manager is already loading or expanding, no second load is started
		// here. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. A
		// fresh start loads anyway: the stored status may be left from a process that was killed.
		if (savedInstanceState == null || !Podcast31150_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable means the playlist comes from the manager: needRefresh keeps the refresh
			// action, and the playlist arrives later through PLAYLIST_LOADED or, after NOT_LOADED,
			// through expansion.
			playlistExpandable = Playlist.isAvailable(this, R.array.Podcast31150_track_types, R.array.Podcast31150_track_files);
			if (playlistExpandable) {
				// we'll build the playlist later
				needRefresh = true;

				// on a fresh start, don't reuse an expanded playlist that's more than 24 hours old
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 24*60*60*1000L;
				loadPlaylist(maxAge);
			} else {
				// Without expansion the playlist is built at once from the four resource arrays
				// and shown, with no manager round trip; the name and settings match those
				// startPlaylistExpansion uses.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Podcast31150/podcast_playlist_2";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Podcast31150_track_files, R.array.Podcast31150_track_titles, R.array.Podcast31150_track_descriptions, R.array.Podcast31150_track_types);
				trackBuilder.sortOrder = Playlist.SortOrder.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.selbenix.mp3.Podcast31150_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isAvailable(this, R.array.Podcast31150_track_types, R.array.Podcast31150_track_files);
				needRefresh = playlistExpandable;
			}

			// show the expanding progress immediately if we recently started one
			if (Podcast31150_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is read from the default display, which can be null.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
	}

	/**
	 * Yields "podcast_event" by lowercasing the activity type name.
	 */
	private static String buildEventKey() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// get the playbackMode in case it changed
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to services
		if (!audioServiceBound && !audioServiceBinding) {
			// The binding flag is set before bindService, so a repeat onStart before the
			// connection callback does not bind twice.
			audioServiceBinding = true;
			Intent intent = new Intent("com.selbenix.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// Built with the application context; the service is both started and bound, so per
			// the platform's rules it keeps running after onStop unbinds until it is stopped.
			// BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// we just switched back from another activity
			if (cacheBound && audioCacheService != null) {
				audioCacheService.switchCache(URL_CACHE);
				audioCacheService.loadAndMerge(FILENAME_CACHE);
			}
		}

		// Each receiver is created only when null, and onStop unregisters and nulls it, so every
		// start pairs with exactly one stop-time unregister. LocalBroadcastManager delivers only
		// broadcasts sent inside this process.
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// Audio service events; the receiver ignores all of them unless the service is playing
		// this screen's playlist.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selbenix.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selbenix.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.selbenix.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.selbenix.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selbenix.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selbenix.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		// Results of the load, expand and save requests sent to the playlist manager service.
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists check the stored status. EXPANDED sends a new expansion
		// request and returns; SAVED reloads the file with the 24 hour limit of 86,400,000 ms.
		if (playlistExpandable) {
			AdHelper.refresh();

			// see if playlist setup finished while we were away
			PlaylistManagerStatus status = Podcast31150_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				startPlaylistExpansion();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Scroll position, player state and current track are written on every pause, so they
		// survive even if the process is killed afterwards.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is saving or expanding; an expansion saves by
		// itself because it is sent with SAVE_AFTER_EXPANDING set.
		if (playlistExpandable && !Podcast31150_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache status task before unbinding, because its background loop reads
		// audioCacheService and audioService.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// unbind the audio service
		if (audioServiceBound) {
			// The binding flag is reset too, so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// unbind the cache service
		PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
		if (adapter != null) adapter.setCacheSource(null);
		// The save is requested while this screen still holds the service instance, before the
		// reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// unregister all event receivers
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// release resources
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshPending, so a stopped screen does not show progress on return unless
		// a new request sets it.
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// stop the task
		if (metadataTask != null) {
			// Cancelling stops the fetch from calling back into this instance; the pending item
			// had already been written to the saved state when the screen is being recreated.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		// release resources
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this during a configuration change, so configChanging marks one;
		// onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the pending metadata task state
		if (pendingTrackItem != null) {
			// Written only when a fetch is pending, so onCreate reads null otherwise and does not
			// treat the dialog as restoring.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// save the track info state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// save the current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save the playlist manager state
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Restored in onCreate, which also puts it back on screen through setStatusText.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Receives the ringtone service's result broadcasts; both outcomes are accepted without any
	 * change on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selbenix.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.selbenix.mp3.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the playlist field is replaced, since it compares the
				// service's list with the old one. It is also true when the service has no
				// playlist yet.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored repeat mode and the shuffle mode from getShuffleMode override
				// whatever the loaded file carries.
				Playlist.RepeatMode repeatModeToUse = getRepeatMode();
				Playlist.ShuffleMode shuffleModeToUse = getShuffleMode();

				Playlist loadedPlaylist = Podcast31150_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;

					// Hands the new list to the service, keeping the service's current track index
					// where the lists match.
					playlistManagerRefreshCheck(playlist);

					refreshList();

					// save the merged playlist so that the AudioService can load it
					savePlaylist();

					// push it into the service
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					hasPlaylistControls();
					hasSeekBar();
					hasCacheSupport();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is built by expansion from the
				// resource arrays; the result returns as PLAYLIST_EXPANDED.
				startPlaylistExpansion();
			} else if ("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering as for PLAYLIST_LOADED: the comparison uses the old list before it
				// is replaced.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeToUse = getRepeatMode();
				Playlist.ShuffleMode shuffleModeToUse = getShuffleMode();

				Playlist expandedPlaylist = Podcast31150_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;

					playlistManagerRefreshCheck(playlist);

					refreshList();

					// push the new playlist into the service
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					hasCacheSupport();
					supportInvalidateOptionsMenu();
				}

				// update the UI
				hideRefreshProgress();
			} else if ("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.selbenix.mp3.Podcast31150.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name maps onto PlaylistManagerStatus with valueOf, which throws on a
				// name the enum does not have. Only ERROR_EXPANDING changes the screen, by ending
				// the refresh progress.
				final String statusString = intent.getStringExtra("com.selbenix.mp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hasCacheSupport();
			final String action = intent.getAction();

			// Any status change redraws every row, since the broadcast carries no row position.
			if ("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast31150.this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
			} else if ("com.selbenix.mp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					// The toast appears only when the deleted uri belongs to this screen's
					// playlist.
					if (playlist.indexOf(uri) != -1) Toast.makeText(Podcast31150.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.selbenix.mp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
				// Only this screen's two cache files count; a LOADED broadcast for another
				// screen's cache leaves the list alone.
				if (fileName != null) if (fileName.equals(URL_CACHE) || fileName.equals(FILENAME_CACHE)) {
					// begin validation
					startCacheStatusTask();
					// reload the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.selbenix.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.selbenix.mp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Error messages are shown only when non-empty.
				String message = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast31150.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every event is dropped unless the service is playing this screen's playlist, so
			// playback of another list does not update these rows.
			if (!isPlayingThisPlaylist()) return;

			if ("com.selbenix.mp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.selbenix.mp3.extra.STATE");
				intent.getIntExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.selbenix.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seekbar position
				if (seekBar != null) {
					// Defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.selbenix.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.formatMillis(position));
				} else {
					hasSeekBar();
				}
			} else if ("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
			} else if ("com.selbenix.mp3.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.selbenix.mp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
				// Service errors replace the status text, which is also kept for the saved state.
				if (message != null) setStatusText(message);
			}
		}
	}

	private void startPlaylistExpansion() {
		// let the service expand the playlist in case the user moves to another activity
		Intent intent = new Intent("com.selbenix.mp3.Podcast31150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31150_PlaylistManager.class);

		// An empty playlist with the same name and settings as the one onCreate builds is
		// published as the manager's current playlist before the request is sent.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Podcast31150/podcast_playlist_2";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.selbenix.mp3.Podcast31150_Episode";
		Podcast31150_PlaylistManager.setCurrentPlaylist(builder.build());

		// set the resource IDs for the audio track arrays
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31150_track_files);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31150_track_titles);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31150_track_descriptions);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31150_track_types);

		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31150_playlist.json");
		// The manager saves the expanded list to the file, which is why onStop skips its own save
		// while expansion runs.
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows progress now, or marks it pending until the refresh menu item exists.
		showRefreshProgress();
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// refresh the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31150));
		} else {
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
			}
		}
		// restore position
		restoreListPosition();

		// Autoplay only starts when the service is active, stopped, or paused on a different
		// playlist. autoPlayTrack is consumed either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, with the service paused on this same playlist, nothing starts, yet
				// autoPlayTrack still becomes -1.
				if (audioService.isActive() || audioService.getState() == AudioService.State.Stopped
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlayOnConnect) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Unlike the autoplay case, a stopped service does not start track 0 here.
				if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			startPlayOnConnect = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		// CLEAR_TOP reuses an episode screen already on the back stack rather than stacking
		// another. The playlist is passed through the manager's static current playlist, and the
		// launch waits for an ad through AdHelper.
		Intent intent = new Intent(this, Podcast31150_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast31150_PlaylistManager.setCurrentPlaylist(playlist);

		AdHelper.launchAfterAd(this, new DeferredActivityLaunch(this, intent));
	}

	private void playTrack(int trackIndex) {
		// select the correct track
		if (playlist != null) {
			// The index is set on the playlist before the service receives that playlist, so the
			// service starts on the right track.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// The item comes from the adapter, so with no adapter or no bound service nothing is
		// played.
		PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayOnReady(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);

			// resume from the saved position, if any
			if (audioCacheService != null) {
				// The cache service's item priority is used as the start position; only values of
				// 0 or more add SEEK_TO. For example a stored -1 starts from the beginning with no
				// extra.
				int seekPosition = audioCacheService.getItemPriority(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekPosition);
				}
			}

			// start the service
			startService(intent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// rebind the service in case it stopped after a previous unbind
			if (!audioServiceBound) {
				audioServiceBinding = true;
				// Binds with the same play intent if the connection was lost since onStop.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		// update the actual setting
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// store the setting used
		SharedPreferences prefs = this.getSharedPreferences("com.selbenix.mp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// update the UI
		if (description != null && description.length() > 0) {
			if (description != null && description.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}
			}
		}
	}

	/**
	 * Its result sets the shuffle mode of playlists built here and of lists the manager delivers.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffle();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// restore the scroll position in the list
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaybackState() {
		// store the scroll position in the list
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, such as on an empty list, and is stored
			// as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// Player state and current track are stored only when a playlist exists; the
					// scroll position is stored regardless.
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the toolbar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// only display the refresh action if a refresh is needed
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service holds this playlist and a current
		// index exists.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enable = isPlayingCorrectPlaylist && currentIndex != -1;
			}
			item.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemClicked = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// The same checks as onPrepareOptionsMenu are repeated because the menu can be
				// stale when tapped.
				if (playlist == null || audioService == null) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					boolean isPlayingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (!isPlayingCorrectPlaylist || currentIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, Podcast31150_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast31150_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				itemClicked = true;
				break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				itemClicked = true;
				break;
			}
			case R.id.refresh:
				// Scroll position is saved before the expansion request so the rebuilt list can
				// scroll back to it.
				savePlaybackState();
				startPlaylistExpansion();

				buildEventKey();
				getActivityTitleForAnalytics();
				itemClicked = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemClicked = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemClicked = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemClicked = true;
				}
				break;
			case R.id.share: {
				// With a service track the text is the listening_to string around the title, then
				// a space and the uri; a title equal to the no_track string is left out. Otherwise
				// describeTrack is used, and the activity label is the last fallback.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (text.length() > 0) text += " ";
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getActivityLabel(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				itemClicked = true;
				break;
			}
			// The shuffle items leave itemClicked false, so the superclass also receives them.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemClicked = true;
				break;
			default:
				break;
		}

		// Unhandled items fall through to the superclass.
		return itemClicked || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position is used as the item id of every entry added below, which
		// onContextItemSelected relies on.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// With no bound cache service, none of the cache or transport entries are added and
			// only share can appear.
			if (audioCacheService != null) {
				boolean enabled;
				// Remote items not local and not yet ready take this branch: download, cancel,
				// stream and transport entries are chosen from the cache status.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isItemReady(item.uri)) {
					if (downloadEnabled) {
						CacheItem.Status status;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also left out while it is streaming.
						enabled = audioCacheService != null && (status = audioCacheService.getItemStatus(item.uri)) != CacheItem.Status.QUEUED
								&& status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
						if (enabled) {
							if (audioCacheService.getItemStatus(item.uri) != CacheItem.Status.STREAMING) {
								menu.add(ADD_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_download);
						}
					}
					enabled = audioCacheService != null && audioCacheService.getItemStatus(item.uri) == CacheItem.Status.DOWNLOADING;
					if (enabled) menu.add(CANCEL_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.Status streamStatus;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					enabled = audioCacheService != null && (streamStatus = audioCacheService.getItemStatus(item.uri)) != CacheItem.Status.STREAMING
							&& streamStatus != CacheItem.Status.DOWNLOADING && streamStatus != CacheItem.Status.DOWNLOADED && streamStatus != CacheItem.Status.PLAYING;
					if (enabled) {
						menu.add(STREAM_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_stream);
					}
					// Transport entries apply only to the service's current track of this
					// playlist.
					enabled = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentTrack(position);
					if (enabled && audioService.isPlaying()) {
						menu.add(PAUSE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_pause);
					}
					if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(REWIND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_rewind);
					} else {
						// For other tracks, rewind is offered when a saved start position above 0
						// exists.
						if (audioCacheService.getItemPriority(item.uri) > 0)
							menu.add(REWIND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or ready items take this branch, which reads the playlist's state
					// rather than the service's. Play is offered unless this is the current track
					// and playing.
					enabled = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentTrack(position);
					AudioService.State state = playlist.state;
					if (!enabled || state != AudioService.State.Playing)
						menu.add(PLAY_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_play);
					if (enabled) {
						if (state == AudioService.State.Playing || state == AudioService.State.Preparing)
							menu.add(PAUSE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.State.Stopped) menu.add(STOP_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) menu.add(REWIND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_rewind);
					} else {
						if (audioCacheService.getItemPriority(item.uri) > 0)
							menu.add(REWIND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null) {
						// Delete appears only for items already in the cache.
						if (audioCacheService.isItemReady(item.uri)) {
							menu.add(DELETE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}

			if (shareEnabled) menu.add(SHARE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position, and -1 falls to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int type = item.getGroupId();
			switch (type) {
				case TRACK_INFO_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				case RINGTONE_CONTEXT_GROUP:
					if (ringtoneEnabled) {
						// Write-settings is checked first, then storage permission; both steps
						// carry the group id as request code.
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_CONTEXT_GROUP, position);
						} else {
							requestWriteSettings(RINGTONE_CONTEXT_GROUP, position);
						}
					}
					break;
				case NOTIFICATION_CONTEXT_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(NOTIFICATION_CONTEXT_GROUP, position);
						} else {
							requestWriteSettings(NOTIFICATION_CONTEXT_GROUP, position);
						}
					}
					break;
				case ALARM_CONTEXT_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(ALARM_CONTEXT_GROUP, position);
						} else {
							requestWriteSettings(ALARM_CONTEXT_GROUP, position);
						}
					}
					break;
				case SHARE_CONTEXT_GROUP:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getActivityLabel(this, activityIndex));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Podcast31150.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast31150.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case ADD_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isStream()) {
							// A fresh request code keeps each play PendingIntent distinct, so an
							// earlier one for another track is not reused.
							int pendingIntentCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, pendingIntentCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									// A bound service is called directly; otherwise an intent
									// starts the service with the same uri, autoplay flag and play
									// intent.
									audioCacheService.downloadFileAutoplay(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", true);
									intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								// Builds the analytics event key and title.
								buildEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Podcast31150.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case DOWNLOAD_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CANCEL_CONTEXT_GROUP:
					// Cancel needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case STREAM_CONTEXT_GROUP:
					playTrack(position);
					buildEventKey();
					getActivityTitleForAnalytics();
					break;
				case PLAY_CONTEXT_GROUP:
					playTrack(position);
					buildEventKey();
					getActivityTitleForAnalytics();
					break;
				case PAUSE_CONTEXT_GROUP:
					// Pause and stop act only on the service's current track of this playlist,
					// matching how the menu offered them.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case STOP_CONTEXT_GROUP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case REWIND_CONTEXT_GROUP:
					if (audioService != null && playlist != null) {
						// On the current track, playback seeks to 0 and the saved priority is
						// reset; on any other track only the saved priority is reset, which
						// playTrack later uses as the start position.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
							audioService.playerType = 2;
							audioService.setPlayOnReady(true);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setItemPriority(playlist.getUri(position), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getUri(position), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case DELETE_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// A bound service deletes directly; otherwise a DELETE intent
								// starts the service.
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText, int pendingIntentRequestCode) {
		// Wraps the play intent for the cache service to fire after the download finishes; the
		// flags are 0.
		return PendingIntent.getService(context, pendingIntentRequestCode, createPlayIntent(context, playlist, trackIndex, nowPlayingText), 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText) {
		// The service receives the track, the playlist id, the manager's action prefix and an
		// optional title. Each call consumes another request code for the nested load intent.
		Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_ID", playlist.id);

		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast31150_PlaylistManager.getActionPrefix());
		if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
			intent.putExtra("com.selbenix.mp3.extra.TITLE", nowPlayingText);
		}

		// lets the audio service load the playlist if it isn't loaded yet
		Intent loadPlaylistIntent = Podcast31150_PlaylistManager.createLoadIntent(context, "Podcast31150_playlist.json");
		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));

		return intent;
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stored first, because the rationale dialog and the permission callback finish
		// asynchronously and need the track.
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		int grantState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (grantState != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				// explain what we are doing
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// after reading the message, request permission
								ActivityCompat.requestPermissions(Podcast31150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative and any other outcome drop the pending request.
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// no longer need to retain the selected track
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// permission is already granted
			switch (requestCode) {
				case RINGTONE_CONTEXT_GROUP:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_CONTEXT_GROUP:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_CONTEXT_GROUP:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// reset state
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
		// The track comes from pendingRequestTrack rather than the result arguments. An empty
		// result array, as from a cancelled prompt, does nothing.
		switch (requestCode) {
			case RINGTONE_CONTEXT_GROUP: {
				// if request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_CONTEXT_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_CONTEXT_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// no longer retain the selected track
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		// Positive opens the system write-settings screen for this package; the answer returns
		// through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which then continues with the
		// storage step.
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selbenix.mp3"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// no longer need to retain the selected track
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so write access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void onTrackInfoLoaded(final AudioItem item, final ListenerInfo listenerInfo) {
		// The task is finished, so nothing remains to cancel or to save as pending.
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// UI work is posted to the handler created with this activity; posting also moves the
			// dialog swap out of onPrepareDialog when the call comes from there.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setTrackInfo(item, listenerInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ListenerInfo listenerInfo) {
		// Compared by identity with the shared empty instance. With a name, the title becomes the
		// item title, a blank line and the name, such as "A", then an empty line, then "B".
		if (listenerInfo != null && listenerInfo != ListenerInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (listenerInfo.getName().length() > 0) {
				trackInfoTitle = item.title + newline + newline + listenerInfo.getName();
			} else {
				trackInfoTitle = item.title;
			}

			// Five lines: online or offline, current and total listeners, peak, maximum and
			// bitrate, each from a formatted string resource.
			trackInfoShoutcast = getString(listenerInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, listenerInfo.currentListeners, listenerInfo.totalListeners) + newline +
					getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate, listenerInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String uri) {
		// True for any non-null uri when lastBadHtml is null.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag stops onSaveInstanceState from recording the
							// dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// stop fetching the track info
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Nothing is filled unless the dialog is marked showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) return;

				// update the title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// update the artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when the text is
				// non-empty and hidden together otherwise; the album, year, shoutcast and
				// description sections follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// update the album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				// update the year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				// update the shoutcast stats
				View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutCastHeadingView != null) shoutCastHeadingView.setVisibility(View.VISIBLE);
					if (shoutCastLineView != null) shoutCastLineView.setVisibility(View.VISIBLE);
					if (shoutCastTextView != null) {
						shoutCastTextView.setText(trackInfoShoutcast);
						shoutCastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutCastHeadingView != null) shoutCastHeadingView.setVisibility(View.GONE);
					if (shoutCastLineView != null) shoutCastLineView.setVisibility(View.GONE);
					if (shoutCastTextView != null) shoutCastTextView.setVisibility(View.GONE);
				}

				// update the description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// after the new text loads, scroll to the restored position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// without a description the scroll offset is not restored.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				// start or restart the task
				final AudioItem item = pendingTrackItem;
				// With no pending item the progress dialog is removed on the next loop pass, after
				// this method returns.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
					break;
				}

				// Streams fetch listener statistics unless the uri equals lastBadHtml, in which
				// case the dialog shows with an empty listener section.
				if (item.trackType.isStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ListenerInfo info) {
								onTrackInfoLoaded(item, info);
							}
						};
						ShoutCastMetadataTask task = new ShoutCastMetadataTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, ListenerInfo.empty());
					}
				} else {
					pendingTrackItem = item;

					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(ListenerInfo info) {
							onTrackInfoLoaded(item, info);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;

						try {
							// add the folder if it is present
							String fileName = item.uri;
							// A folder prefixes the asset name; for example folder audio and uri
							// ep1.mp3 open audio/ep1.mp3.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					} else {
						// Items that are neither streams nor assets are read over HTTP.
						HttpMetadataTask task = new HttpMetadataTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				// Rechecked on return because the user may leave the settings screen without
				// granting access; the storage step runs only when both pending values are set.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
						// now that settings can be written, check the storage permission
						requestStoragePermission(pendingRequestCode, pendingRequestTrack);
					}
				} else {
					// reset state
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
		}

		// The superclass sees every result, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsRingtone(int trackIndex, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a
		// stream, and telephony for the ringtone type only. The service reports back through
		// SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// devices without telephony can't have a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selbenix.mp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selbenix.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selbenix.mp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by the callers are named; any other
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String describeTrack(AudioItem audioItem) {
		String displayText = "";
		if (audioItem != null) {
			String shareText = audioItem.title;
			// With metadata the text reads title (album, artist, date) uri, skipping missing
			// parts. For example title T and album A give "T (A) uri"; a title alone gives "T
			// uri"; no title gives just the uri, when present.
			if (shareText != null && shareText.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					// build up a metadata display
					shareText += " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) shareText += ", " + artist;
						// The date string is parsed with DateParser and formatted with an
						// abbreviated month.
						if (hasYear) shareText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) shareText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					} else {
						// only year
						if (hasYear) shareText += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					shareText += ")";
				}
				if (shareText.length() > 0) shareText += ' ';
				shareText += audioItem.uri;
				displayText = shareText;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					displayText = audioItem.uri;
			}
		}
		// Always wrapped in the listening_to string, even around an empty text.
		return getString(R.string.listening_to, displayText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				// start playback
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Plays the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// pause playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// If the service plays this list, the service moves to the previous track;
				// otherwise only the local playlist index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as prev: service next, or a manual advance of the local playlist.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// The refresh icon is replaced by the progress layout; refreshPending is cleared
			// because it is now showing.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// show it once the menu item exists
			refreshPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Restores the normal icon by clearing the action view.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver starts
		// expansion for the latter.
		Intent intent = new Intent("com.selbenix.mp3.Podcast31150.PlaylistManager.action.LOAD", null, this, Podcast31150_PlaylistManager.class);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31150_playlist.json");
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// save the merged playlist so that the AudioService can load it
		Intent intent = new Intent("com.selbenix.mp3.Podcast31150.PlaylistManager.action.SAVE", null, this, Podcast31150_PlaylistManager.class);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31150_playlist.json");

		// The manager reads the list from its static current playlist, so it is set before the
		// SAVE request.
		Podcast31150_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setStatusText(String newStatusText) {
		// Kept for the saved state; the view is looked up lazily because onStop clears it.
		statusText = newStatusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(newStatusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		// -1 is ignored, so the last real swatch stays.
		if (swatch != -1) toolbarSwatch = swatch;
	}

	private boolean isCacheFilePresent(String uri) {
		// A null or empty uri, or no bound cache service, counts as absent.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	private void setTimeText(String newTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(newTimeText);
	}

	private void startCacheStatusTask() {
		// Only the latest task is held in cacheStatusTask, which onStop cancels; an earlier one is
		// cancelled here.
		if (cacheStatusTask != null) cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		// Runs on a background executor; results come back through onPostExecute.
		if (cacheStatusTask != null) cacheStatusTask.execute();
	}

	/**
	 * The repeat mode setRepeatMode stored last, OFF when none is.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.selbenix.mp3.SoundBoardActivity", MODE_PRIVATE);
		// valueOf throws if the stored name is not a RepeatMode.
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void playlistManagerRefreshCheck(Playlist newPlaylist) {
		// At both call sites the playlist field already points at newPlaylist. A different
		// playlist in the service returns early without changes; an absent one just receives
		// newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.resetDefaults();
				// Relocation keeps the service on its track. For example, if the service is at
				// index 4 but an episode was inserted at the top, getItem(4) no longer matches,
				// indexOf finds the item at 5, and 5 becomes current.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// find the track the service is playing in the new playlist
					int currentTrackIndex = audioPlaylist.getCurrentIndex();
					// Relocation happens when the service's own index is -1 or does not point at
					// the item it reports as current in the new playlist. A null current item
					// leaves the index at -1, and the isValidIndex check below then skips it.
					if (currentTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes the service's playback state so the rows show it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Fixed answers for this screen's layout: no seek bar, no now-playing text, cache support, no
	 * playlist controls.
	 */
	private static boolean hasSeekBar() {
		return false;
	}

	private static boolean hasNowPlayingText() {
		return false;
	}

	private static boolean hasCacheSupport() {
		return true;
	}

	private static boolean hasPlaylistControls() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Reconciles the cache service's item statuses with playback on a worker thread, reading the
	 * activity's fields; onStop cancels it, and each loop stops early once cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {
			super();
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean playlistUpdated = false;

			if (playlist != null && audioCacheService != null) {
				boolean allowCacheClear = CacheSettings.isDeleteUnavailable();
				boolean allowAutoDownload = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist playing, AudioItem.none() is compared instead, so no
					// row is taken as the one playing.
					AudioItem item = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.none();

					int size = playlist.size();
					for (int k = 0; k < size && !isCancelled(); ++k) {
						AudioItem checkItem = playlist.getItem(k);
						if (checkItem == null) continue;

						// get the cache status of the file
						String uri = checkItem.uri;
						boolean isCurrentPlaying = checkItem.isSameAs(item);
						if (audioCacheService.isItemDownloaded(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// A flagged item keeps its flag only while clearing is allowed and its
							// file exists; an unflagged downloaded item is flagged under the same
							// test, or else reset to NONE.
							if (cacheItem.flagged) {
								if (!(allowCacheClear && isCacheFilePresent(cacheItem.uri))) {
									audioCacheService.setItemFlag(uri, false);
									playlistUpdated = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (allowCacheClear && isCacheFilePresent(cacheItem.uri)) {
									audioCacheService.setItemFlag(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								playlistUpdated = true;
							}
							CacheItem.Status itemCacheStatus = cacheItem.status;
							// Queued items begin downloading when auto-download is on and they are
							// remote non-streams.
							if (allowAutoDownload && itemCacheStatus == CacheItem.Status.QUEUED) {
								// start downloading
								if (checkItem.isRemote() && !checkItem.trackType.isStream()) {
									audioCacheService.downloadFile(checkItem.uri, false);
								}
							} else if ((itemCacheStatus == CacheItem.Status.PLAYING || itemCacheStatus == CacheItem.Status.STREAMING) && (!isSamePlaylist || !isCurrentPlaying)) {
								// no longer the current track
								audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								playlistUpdated = true;
							}
						}
						// The current row gets STREAMING, PLAYING or PAUSED from the service; when
						// neither playing nor paused it is left unchanged and not counted as
						// updated.
						if (isSamePlaylist && isCurrentPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
								}
							} else {
								if (!audioService.isPaused()) continue;
								audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
							}
							playlistUpdated = true;
						}
					}
				} else {
					// Without a bound audio service only the flag and downloaded-status checks
					// run.
					int size = playlist.size();
					for (int k = 0; k < size && !isCancelled(); ++k) {
						AudioItem checkItem = playlist.getItem(k);
						if (checkItem == null) continue;

						// get the cache status of the file
						String uri = checkItem.uri;
						if (!audioCacheService.isItemDownloaded(uri)) continue;
						CacheItem cacheItem = audioCacheService.getItem(uri);

						if (cacheItem.flagged) {
							if (allowCacheClear && isCacheFilePresent(cacheItem.uri)) continue;
							audioCacheService.setItemFlag(uri, false);
						} else {
							if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
							if (allowCacheClear && isCacheFilePresent(cacheItem.uri)) {
								audioCacheService.setItemFlag(uri, true);
							} else {
								audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
							}
						}
						playlistUpdated = true;
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return playlistUpdated;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean playlistUpdated) {
			// The list is redrawn only when a status changed and the task was not cancelled, which
			// stops a cancelled task from touching rows after onStop.
			if (!isCancelled() && playlistUpdated && recyclerView != null) {
				// reset the list if any cache status changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}

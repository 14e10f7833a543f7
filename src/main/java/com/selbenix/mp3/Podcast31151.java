/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps downloads. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves state and undoes
 * all of it, so service fields are null-checked everywhere in between. An expandable list is
 * loaded, expanded and saved by the Podcast31151_PlaylistManager service, which hands back results
 * through a static current playlist and a broadcast. CacheStatusTask reconciles cache entries with
 * files and player state off the main thread.
 */
package com.selbenix.mp3;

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
 * Serves as its own view click, row click and row context menu listener; refreshAdapter passes
 * this activity to the adapter for all three roles.
 */
public class Podcast31151
	extends AndromoActivity
	implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextMenuListener
{
	/**
	 * Gates the download entries of the row context menu in onCreateItemContextMenu; being static,
	 * it is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Built once in the static initializer and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	/**
	 * Last text passed to showStatusText; saved under StatusText and shown again by onCreate after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set when audioServiceConnection connects and set to null in onDestroy; onServiceDisconnected
	 * clears only audioServiceBound, not this field.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound and cacheServiceStarting work as a pair: Starting is set before
	 * bindService so a second onStart doesn't bind again while the first bind is pending, and
	 * onStop resets both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarting;
	/**
	 * Set on cache connection and nulled in onStop right after unbinding; it also serves as the
	 * adapter's cache source for row status.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only the most recent task is kept here, so it can be cancelled by onStop or by the next
	 * startCacheStatusTask call.
	 */
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; read from the live ScrollView in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the text of dialog 2; loadTrackInfo fills them, onPrepareDialog
	 * shows them, and onSaveInstanceState stores them so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; non-null only during the
	 * fetch, and saved as GettingTrackInfo so onCreate knows a fetch was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared by loadTrackInfo when a result arrives.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared with a stream uri by isNewBadHtml; an equal uri skips the listener statistics
	 * query. It is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list the playlist manager can expand; decides
	 * between manager loading and building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of the first track once both playlist and service are ready; onCreate
	 * clears it, and onServiceConnected or refreshAdapter clears it once acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * reset in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, kept so the spinner can be attached to it; null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set whenever the list is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Current track list shown by the adapter; may be replaced by the service's own instance or by
	 * a playlist the manager delivered.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 until onCreate reads this screen's index; used for the share fallback label.
	 */
	int activityIndex;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across permission prompts
	 * and the settings screen; -1 in both means nothing is waiting.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Read from PodcastPreferences on every onStart, so a change in the preferences screen applies
	 * on return.
	 */
	private PlayMode playbackMode;
	/**
	 * Reused by setRepeatMode, so quick repeated taps replace the text of one toast rather than
	 * queue several.
	 */
	private Toast toast;
	private int pendingSeekPosition;
	private int lastSeekPosition;
	private boolean audioServiceBound;
	private boolean audioServiceStarting;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity, the main
	 * thread for an Android activity.
	 */
	private final Handler handler;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation;
	/**
	 * Track to play once after launch, from the AutoPlayTrack extra; -1 means none, and it is
	 * reset to -1 after use so recreation or reconnection doesn't replay it.
	 */
	private int autoPlayTrackIndex;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Wraps the runnable below, which flips the elapsed time label on each run.
	 */
	private Blinker blinkTask;
	/**
	 * Refreshes the seek bar and time label and keeps rescheduling itself while audio plays.
	 */
	private Runnable progressUpdater;
	
	static
	{
		
		parentChecker = new AndromoActivity.ParentChecker();
	
	}
	
	
	/**
	 * Initialises fields and builds both service connections once, because unbindService must get
	 * the same ServiceConnection object that bindService got.
	 */
	public Podcast31151()
	{
		
		activityIndex = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playbackMode = PlayMode.STREAM;
		toast = null;
		pendingSeekPosition = -536870913;
		lastSeekPosition = -536870913;
		audioServiceBound = false;
		audioServiceStarting = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = false;
		shareMenuEnabled = false;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrackIndex = -1;
		
		audioServiceConnection = new ServiceConnection()
		{
			
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				
				// The binder is this app's ServiceBinder; service.get() may yield null, which the
				// check below allows for.
				audioService = (AudioService) ((ServiceBinder) binder).service.get();
				audioServiceBound = true;
				if ((playlist != null) && (audioService != null))
				{
					// Three cases: the service holds the same non-empty list, so this activity
					// adopts the service's instance and both share current index and state; the
					// service list is null or empty, so this one is handed over; or it holds
					// another non-empty list, which is left playing untouched.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setPlayOnReady(true);
							// The adapter must show the adopted instance, or its rows would show
							// the old object's current track.
							PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
					}
					// Statuses can only be reconciled against playback now that the service is
					// known.
					startCacheStatusTask();
					// An explicit track index wins over the pending first-track request; both are
					// cleared after use so a later reconnect doesn't start playback again.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Recomputes goto_current_track visibility in onPrepareOptionsMenu, which depends
				// on the service.
				supportInvalidateOptionsMenu();
			
			}
			
			
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				
				audioServiceBound = false;
			
			}
		
		};
		
		cacheServiceConnection = new ServiceConnection()
		{
			
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				
				// Selects audio_cache.dat and then merges Podcast31151_cache.dat; onStart repeats
				// the same pair when the cache service is already bound.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
				cacheServiceBound = true;
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast31151_cache.dat");
				// Mirrors the audio connection: the play-on-ready flag is set only when the
				// service already holds this playlist.
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					audioService.setPlayOnReady(true);
				}
				// Hands the cache to the adapter so rows can show download state; the status task
				// then reconciles entries.
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setCacheSource(audioCacheService);
				startCacheStatusTask();
			
			}
			
			
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				
				// The adapter's cache source is also cleared, so rows stop querying the lost
				// service.
				cacheServiceBound = false;
				cacheSource = null;
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setCacheSource(null);
			
			}
		
		};
		
		// Each run toggles visibility of the elapsed time label; blinkVisible tracks which state
		// comes next.
		blinkTask = new Blinker(
			new Runnable()
			{
				
				@Override
				public final void run()
				{
					
					// Alternates View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the
					// layout space, so the row doesn't shift while blinking.
					if (currentTimeView == null) return;
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				
				}
			
			});
		
		// Positions are in milliseconds, the unit TimeFormat.formatMillis formats; a position of
		// -1 means the service has none, and the label then reads 0:00.
		progressUpdater = new Runnable()
		{
			
			@Override
			public final void run()
			{
				AudioService audioService;
				
				// Reads the field into a local once, so one run works against a single service
				// reference.
				audioService = Podcast31151.this.audioService;
				if (audioService == null) return;
				
				SeekBar localSeekBar = Podcast31151.this.progressBar;
				if (localSeekBar == null) return;
				
				int cp = audioService.getPosition();
				if (cp != -1)
				{
					localSeekBar.setProgress(cp);
					
					if (Podcast31151.this.currentTimeView == null)
					{
						// The time label is looked up lazily and cached in the field.
						Podcast31151.this.currentTimeView = (TextView) Podcast31151.this.findViewById(R.id.time_current);
					}
					if (Podcast31151.this.currentTimeView != null) Podcast31151.this.currentTimeView.setText(TimeFormat.formatMillis(cp));
				}
				else
				{
					localSeekBar.setProgress(cp);
					if (Podcast31151.this.currentTimeView == null)
					{
						Podcast31151.this.currentTimeView = (TextView) Podcast31151.this.findViewById(R.id.time_current);
					}
					if (Podcast31151.this.currentTimeView != null) Podcast31151.this.currentTimeView.setText("0:00");
				}
				
				// Reschedules only while playing, so the 1000 ms loop stops by itself once
				// playback pauses or stops.
				if (audioService.isPlaying())
				{
					localSeekBar.postDelayed(Podcast31151.this.progressUpdater, 1000L);
				}
			
			}
		
		};
	
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		
		// Delegates to the shared static checker with the navigation mode NAVIGATION_MATERIAL.
		return parentChecker.isReachable(this, NAVIGATION_MATERIAL);
	
	}
	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		
		// Class names of possible parent screens come from the activity_000_classes resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		
		return getString(R.string.Podcast31151_activity_title);
	
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		
		return "Podcast";
	
	}
	
	
	@Override
	protected void setContentView()
	{
		
		setContentView(R.layout.audio_main);
	
	}
	
	
	/**
	 * Sets up the list, restores saved state, then either asks the playlist manager for a list or
	 * builds it from resources, and finally records the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		// Kept for the receiver registration in onStart and unregistration in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast31151_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that content changes don't change its own size, so it can skip
		// re-measuring itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the screen index as not yet read.
		if (activityIndex == -1) activityIndex = AppUtils.getActivityIndex(this);
		
		// True when saved state held an interrupted info fetch; such a restart loads the playlist
		// with age 0, like an open info dialog.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the dialog and refresh flags written by onSaveInstanceState under the same
			// keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the last status text back into the title view after recreation.
				showStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Only a fresh start takes the request; a recreated screen would play it again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Any first-track request from an earlier instance is dropped here; only the explicit
		// index above survives.
		autoPlayPending = false;
		
		// While the playlist manager is busy, no new load starts here. Its result arrives through
		// PlaylistManagerReceiver. A fresh start loads anyway: the stored status may be left from
		// a process that was killed.
		if (savedInstanceState == null || !Podcast31151_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Checked again on each load path, since the arrays decide whether manager loading
			// applies.
			playlistExpandable = Playlist.isAvailable(this, R.array.Podcast31151_track_types, R.array.Podcast31151_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxPlaylistAge;
				// A saved playlist up to 86400000 ms old, 24 hours, is acceptable normally; while
				// the info dialog is showing or being restored, the maximum age passed is 0
				// instead.
				if (!showingTrackInfo && !restoringTrackInfo)
				{
					maxPlaylistAge = 86400000L;
				}
				else
				{
					maxPlaylistAge = 0L;
				}
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// Non-expandable lists are built right here from the resource arrays: manual
				// order, repeat off, and rows open Podcast31151_Episode.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Podcast31151/podcast_playlist_3";
				builder = builder.addTracks(this, R.array.Podcast31151_track_files, R.array.Podcast31151_track_titles, R.array.Podcast31151_track_descriptions, R.array.Podcast31151_track_types);
				
				builder.sortOrder = Playlist.SortOrder.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.selbenix.mp3.Podcast31151_Episode";
				
				playlist = builder.build();
				
				// Creates or updates the adapter and handles any auto-play request for the fresh
				// list.
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isAvailable(this, R.array.Podcast31151_track_types, R.array.Podcast31151_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restored while the manager is busy: the result arrives through
			// PlaylistManagerReceiver, and the spinner is shown again if an expansion is running.
			if (Podcast31151_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the banner into contentAdLayout; onDelayedAdLoad repeats this call.
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	
	}
	
	
	/**
	 * Lowercases the type name and appends _event, giving podcast_event.
	 */
	private static String getEventName()
	{
		
		return "Podcast".toLowerCase() + "_event";
	
	}
	
	
	/**
	 * Reads the play mode, binds both services and registers receivers; the null checks on each
	 * receiver keep onStart from registering twice before onStop.
	 */
	@Override
	public void onStart()
	{
		
		super.onStart();
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The player is bound, not started, with BIND_AUTO_CREATE; player type 2 is the value this
		// screen uses in every player request.
		if ((!audioServiceBound) && (!audioServiceStarting))
		{
			audioServiceStarting = true;
			
			Intent intent = new Intent("com.selbenix.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop doesn't end it
		// while downloads run; BIND_IMPORTANT raises its priority while bound.
		if ((!cacheServiceBound) && (!cacheServiceStarting))
		{
			cacheServiceStarting = true;
			
			// Built on the application context, like the other cache intents in this class.
			Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheServiceBound) && (audioCacheService != null))
		{
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast31151_cache.dat");
		}
		// Cache broadcasts drive row redraws, deletion toasts, status reruns and error toasts in
		// AudioCacheServiceReceiver.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
			
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
			
			intentFilter.addCategory("android.intent.category.DEFAULT");
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// Player broadcasts update the list, seek bar and status text; AudioServiceReceiver
		// ignores them unless the service plays this playlist.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selbenix.mp3.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selbenix.mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selbenix.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selbenix.mp3.broadcast.ERROR");
			
			intentFilter.addCategory("android.intent.category.DEFAULT");
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selbenix.mp3.SetRingtoneService.RINGTONE_SET");
			
			intentFilter.addAction("com.selbenix.mp3.SetRingtoneService.ERROR");
			
			intentFilter.addCategory("android.intent.category.DEFAULT");
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Playlist manager results arrive here; this is how loads and expansions started by
		// loadPlaylist and expandPlaylist come back.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory("android.intent.category.DEFAULT");
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	
	}
	
	
	/**
	 * On return from the stopped state, the manager's stored status decides what happens: EXPANDED
	 * asks for a new expansion, SAVED reloads with a 24 hour maximum age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			PlaylistManagerStatus playlistStatus = Podcast31151_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	
	}
	
	
	@Override
	public void onResume()
	{
		
		super.onResume();
	
	}
	
	
	@Override
	public void onBackPressed()
	{
		
		super.onBackPressed();
	
	}
	
	
	@Override
	public void onPause()
	{
		
		super.onPause();
		
		// Stores the scroll position and current track while the activity is still intact;
		// restoreListPosition reads them back.
		saveListPosition();
		// A pending configuration change has completed once the activity pauses again.
		configurationChanging = false;
	
	}
	
	
	@Override
	public void onDelayedAdLoad()
	{
		
		super.onDelayedAdLoad();
		
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
	}
	
	
	/**
	 * Tears down in a set order: save playlist, cancel task, unbind player, detach cache from the
	 * adapter, request a cache save, unbind cache, unregister receivers, drop cached views, stop
	 * spinner.
	 */
	@Override
	public void onStop()
	{
		
		super.onStop();
		
		// Skipped while the manager is saving or expanding, so this save doesn't run alongside the
		// manager's own work.
		if ((playlistExpandable) && (!Podcast31151_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		// The adapter loses its cache source before the cache is unbound, so rows don't query a
		// service that is going away.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheSource(null);
		// Called before the unbind below nulls audioCacheService, so the save request still gets
		// the live service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The title view is looked up again by showStatusText when next needed.
		trackTitleView = null;
		progressBar = null;
		
		// Clears both the spinner and any deferred spinner request.
		stopRefreshAnimation();
	
	}
	
	
	@Override
	public void onDestroy()
	{
		
		// Cancels a pending metadata fetch so its result can't post into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		
		// Runs only during a configuration change, which makes it the place to raise the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; onCreate reads a non-null value as an interrupted
		// fetch.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is absent and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		
		super.onRestoreInstanceState(savedInstanceState);
	
	}
	
	
	/**
	 * Publishes an empty template playlist with the same name and settings as onCreate's direct
	 * build, then asks the manager to fill it from the resource arrays and save the result to
	 * Podcast31151_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		
		Intent intent = new Intent("com.selbenix.mp3.Podcast31151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31151_PlaylistManager.class);
		
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Podcast31151/podcast_playlist_3";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.selbenix.mp3.Podcast31151_Episode";
		Podcast31151_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31151_track_files);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31151_track_titles);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31151_track_descriptions);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31151_track_types);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31151_playlist.json");
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Shows the spinner now, or defers it through startProgressWhenReady if the menu isn't
		// built yet.
		startRefreshAnimation();
	
	}
	
	
	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
	 * scroll position, and then performs one pending auto-play if playlist and service are both
	 * present.
	 */
	private void refreshAdapter()
	{
		
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as context, click listener and context menu listener; row
			// layout podcast_list_row_podcast31151.
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31151));
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
			}
		}
		
		restoreListPosition();
		
		// Early returns keep autoPlayTrackIndex and autoPlayPending, so onServiceConnected can act
		// on them once the service connects.
		if (playlist == null) return;
		if (audioService == null) return;
		if (autoPlayTrackIndex >= 0)
		{
			// Example: the service is paused on this same playlist, so no condition holds and
			// nothing plays, yet the index is still cleared below.
			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so playback starts when the service is active or stopped,
			// or when it is paused on a different playlist.
			if ((audioService.isActive()) || (audioService.getState() == AudioService.State.Stopped) || (audioService.isPaused()) && (!isSame))
			{
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		}
		else
		{
			if (autoPlayPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Unlike the index branch, a stopped service is not tested here; only active, or
				// paused on a different playlist, starts the first track.
				if ((audioService.isActive()) || (audioService.isPaused()) && (!isSame))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
		}
		autoPlayPending = false;
	
	}
	
	
	@Override
	public final void onItemClick(int trackIndex)
	{
		
		// Negative indexes come from rows without a track and are ignored.
		if (trackIndex < 0)
		{
			return;
		}
		else
		{
			Intent intent = new Intent(this, Podcast31151_Episode.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes
			// anything above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			// The episode screen gets the playlist through the manager's static slot; the intent
			// carries only the index.
			Podcast31151_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch is wrapped so it runs after any interstitial ad AdHelper shows.
			AdHelper.launchAfterAd(this, new DeferredActivityLaunch(this, intent));
		}
	
	}
	
	
	private void playTrack(int trackIndex)
	{
		
		// The current index is set even if the method returns early below for lack of item or
		// service.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			// The item comes from the adapter, so the index must be valid for the list the adapter
			// shows.
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if ((audioItem == null) || (audioService == null)) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setPlayOnReady(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		
		intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
		if (audioCacheService != null)
		{
			// The cache service's stored priority for the uri is sent as the seek position when
			// non-negative, so playback resumes there.
			int seekPosition = audioCacheService.getItemPriority(audioItem.uri);
			if (seekPosition >= 0)
			{
				intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekPosition);
			}
		}
		startService(intent);
		// Forces showStatusText to look the title view up again.
		trackTitleView = null;
		// The play intent doubles as the bind intent when the activity isn't bound yet.
		if (!audioServiceBound)
		{
			audioServiceStarting = true;
			// When the activity is not yet bound, the play intent is also used to bind.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	
	}
	
	
	/**
	 * Applies the mode to service and playlist, persists it in the shared preferences file under
	 * REPEAT_MODE, and shows toastText when it is non-empty; menu callers pass null for a silent
	 * change.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences sharedPreferences = getSharedPreferences("com.selbenix.mp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode sees the new value right away.
				sharedPreferencesEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0) && (toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	
	}
	
	
	/**
	 * The repeat mode setRepeatMode stored last, OFF when none is.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.selbenix.mp3.SoundBoardActivity", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name RepeatMode lacks; in this
		// class only setRepeatMode writes the key, using mode.name().
		return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	/**
	 * Returns SEQUENTIAL, the value playOrder is given before the null check.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getShuffle();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	
	}
	
	
	private void restoreListPosition()
	{
		
		// getPreferences uses a preferences file private to this activity class; listIndex
		// defaults to 0, the top row.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
		}
	
	}
	
	
	private void saveListPosition()
	{
		
		if (layoutManager != null)
		{
			// -1 comes back when no row is fully visible, such as an empty list or a row taller
			// than the screen; 0 is stored then.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						// Also records the playlist's state name and current index beside the
						// scroll position.
						editor.putString("playerState", playlist.state.name());
						int n = playlist.getCurrentIndex();
						editor.putInt("currentTrack", n);
					}
					editor.commit();
				}
			}
		}
	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		MenuInflater inflater = getMenuInflater();
		// Inflates the full menu, then removes items this screen doesn't use, so the base class
		// sees only the remaining items.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Share shows as an always-visible action with an icon when enabled, and is removed
		// otherwise.
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered for the spinner only when refreshing applies; a
		// spinner requested earlier is started now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		
		// Goto current track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				menuItem.setVisible((playlistMatchesService) && (currentIndex != -1));
			}
			else
			{
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		boolean handled = false;
		switch (item.getItemId())
		{
			// Both shuffle items leave handled false, so they go on to the base class.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			// Repeat choices need a playlist and change the mode silently; without a playlist they
			// fall through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Same test as onPrepareOptionsMenu; when it fails, a toast explains instead, and the
			// item counts as handled either way.
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null))
				{
					boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if ((playlistMatchesService) && (currentIndex != -1))
					{
						Intent intent = new Intent(this, Podcast31151_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast31151_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				handled = true;
				break;
			case R.id.share:
			{
				// The text comes from the service's current track when it has one, else from the
				// playlist's current item, else a generic line naming this screen.
				String trackTitle = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String currentTitle = audioService.getCurrentTitle();
					if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
					{
						String listeningText = getString(R.string.listening_to, currentTitle);
						trackTitle = listeningText;
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						// The uri follows the listening text after a single space, or stands alone
						// when there is no usable title.
						if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
						trackTitle = trackTitle + currentItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						String titleUri = buildShareText(playlist.getCurrentItem());
						trackTitle = titleUri;
					}
				}
				// The generic line names this screen through activityIndex.
				if (trackTitle.length() == 0) trackTitle = getString(R.string.listening_to, AppUtils.getActivityLabel(this, activityIndex));
				String text = trackTitle;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			// The scroll position is stored before the expansion so refreshAdapter can restore it
			// once PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
		}
		
		// The base class sees only items this switch left unhandled.
		boolean superHandled = handled || super.onOptionsItemSelected(item);
		return superHandled;
	
	}
	
	
	private boolean isPlayingPlaylist()
	{
		
		// True only with a service whose playlist isSamePlaylist with this one; the receivers and
		// prev and next buttons rely on it.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	
	}
	
	
	/**
	 * Builds a row's menu with the action in the group id and the row in the item id;
	 * onContextItemSelected switches on the same group numbers. Without a cache service, only
	 * share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex)
	{
		
		if ((playlist == null) || (!playlist.isValidIndex(rowIndex))) return;
		AudioItem audioItem = playlist.getItem(rowIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null)
		{
			// Remote rows not local and not yet in the cache get download and stream entries; all
			// other rows get play controls based on playlist.state.
			if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocal()) && (!audioCacheService.isItemReady(audioItem.uri)))
			{
				boolean downloadable = false;
				if (downloadEnabled)
				{
					String trackUri = audioItem.uri;
					boolean cacheIsUsable = false;
					if (audioCacheService != null)
					{
						CacheItem.Status status = audioCacheService.getItemStatus(trackUri);
						// Download entries appear only when downloadEnabled is set and the item
						// isn't queued, downloading, downloaded or playing; download-and-play is
						// also left out while streaming.
						if ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING))
						{
							cacheIsUsable = true;
						}
					}
					downloadable = cacheIsUsable;
					if (downloadable)
					{
						if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.Status.STREAMING)
						{
							menu.add(11, rowIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, rowIndex, 0, R.string.audio_context_menu_download);
					}
				}
				String downloadUri = audioItem.uri;
				boolean downloading = false;
				if (audioCacheService != null)
				{
					if (audioCacheService.getItemStatus(downloadUri) == CacheItem.Status.DOWNLOADING)
					{
						downloading = true;
					}
				}
				if (downloading)
				{
					menu.add(13, rowIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				String streamUri = audioItem.uri;
				boolean cacheIsUsable = false;
				if (audioCacheService != null)
				{
					CacheItem.Status status = audioCacheService.getItemStatus(streamUri);
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					if ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING))
					{
						cacheIsUsable = true;
					}
				}
				boolean usableCacheEntry = cacheIsUsable;
				if (usableCacheEntry)
				{
					menu.add(14, rowIndex, 0, R.string.audio_context_menu_stream);
				}
				boolean playlistMatchesService = false;
				if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playlistMatchesService = true;
				}
				boolean playingSame = false;
				if ((playlistMatchesService) && (playlist.isCurrentTrack(rowIndex)))
				{
					playingSame = true;
				}
				// playingSame can only be true when audioService is non-null, since
				// playlistMatchesService requires it.
				if ((playingSame) && (audioService.isPlaying()))
				{
					menu.add(16, rowIndex, 0, R.string.audio_context_menu_pause);
				}
				if ((playingSame) && ((audioService.isPlaying()) || (audioService.isPaused())))
				{
					menu.add(17, rowIndex, 0, R.string.audio_context_menu_stop);
					boolean canRewind = false;
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						canRewind = true;
					}
					if (canRewind)
					{
						menu.add(18, rowIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// For a row that isn't current, rewind appears when the cache holds a positive
					// saved position for it.
					if (audioCacheService.getItemPriority(audioItem.uri) > 0)
					{
						menu.add(18, rowIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				boolean playlistMatchesService = false;
				if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playlistMatchesService = true;
				}
				boolean playingSame = false;
				if ((playlistMatchesService) && (playlist.isCurrentTrack(rowIndex)))
				{
					playingSame = true;
				}
				AudioService.State playbackState = playlist.state;
				boolean playing = false;
				// Play is offered unless this row is current and the playlist state is Playing.
				if ((!playingSame) || (playbackState != AudioService.State.Playing))
				{
					playing = true;
				}
				if (playing)
				{
					menu.add(15, rowIndex, 0, R.string.audio_context_menu_play);
				}
				if (playingSame)
				{
					if ((playbackState == AudioService.State.Playing) || (playbackState == AudioService.State.Preparing))
					{
						menu.add(16, rowIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.State.Stopped)
					{
						menu.add(17, rowIndex, 0, R.string.audio_context_menu_stop);
					}
					boolean canRewind = false;
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						canRewind = true;
					}
					if (canRewind)
					{
						menu.add(18, rowIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (audioCacheService.getItemPriority(audioItem.uri) > 0)
					{
						menu.add(18, rowIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears only for items the cache reports ready.
				if ((audioItem != null) && (audioCacheService.isItemReady(audioItem.uri)))
				{
					menu.add(19, rowIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
		{
			menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
		}
	
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		
		boolean handled = false;
		// The item id carries the row index set by onCreateItemContextMenu.
		int rowIndex = item.getItemId();
		// Menu items without a row id go to the base class.
		if (rowIndex == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
				}
				handled = true;
				break;
			// Streams are never downloaded; with no bound cache the download goes to the cache
			// service as a start intent instead.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowIndex);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowIndex);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isStream()))
					{
						// A fresh request code keeps this PendingIntent distinct from others built
						// for other tracks.
						int requestCode = RequestCodes.next();
						// The cache service fires this intent to start playback of the row once
						// the download finishes.
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, rowIndex, audioItem.title, requestCode);
						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFileAutoplay(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// A null PendingIntent ends the request with a toast.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(rowIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrack(rowIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 16:
				// Pause and stop act only when the chosen row is the service's current track in
				// this playlist.
				if ((audioService != null) && (playlist != null))
				{
					boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((playlistMatchesService) && (playlist.isCurrentTrack(rowIndex)))
					{
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			case 17:
				if ((audioService != null) && (playlist != null))
				{
					boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((playlistMatchesService) && (playlist.isCurrentTrack(rowIndex)))
					{
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			// Rewind seeks the current track to 0, and for every row resets the cache's stored
			// position to 0 so the next play starts from the beginning; rows redraw to show it.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingSame = playlistMatchesService && playlist.isCurrentTrack(rowIndex);
					if (playingSame)
					{
						audioService.playerType = 2;
						audioService.setPlayOnReady(true);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setItemPriority(playlist.getUri(rowIndex), 0);
						handled = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemPriority(playlist.getUri(rowIndex), 0);
							handled = true;
						}
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selbenix.mp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Groups 1 to 3 check the system write-settings permission first; storage permission
			// is checked later in setRingtoneWithPermission.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, rowIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, rowIndex);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, rowIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, rowIndex);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, rowIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, rowIndex);
					}
				}
				handled = true;
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
			// metadata fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(rowIndex);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(rowIndex);
						if (audioItem != null)
						{
							String trackTitleAndUri = buildShareText(audioItem);
							String trackTitleAndUri1 = trackTitleAndUri;
							// An empty share text falls back to the generic line naming this
							// screen.
							if (trackTitleAndUri.length() == 0)
							{
								trackTitleAndUri1 = getString(R.string.listening_to, AppUtils.getActivityLabel(this, activityIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", trackTitleAndUri1);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				handled = true;
				break;
		}
		
		boolean superHandled = handled;
		// handled is always true for known groups, so the base class sees only unknown ones.
		superHandled = superHandled || super.onContextItemSelected(item);
		return superHandled;
	
	}
	
	
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		// Flags 0 means a matching existing PendingIntent is reused with its old extras, which is
		// why callers pass a unique request code.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	
	}
	
	
	/**
	 * Builds an explicit PLAY intent for AudioService with track index, player type 2, playlist
	 * id, the manager's action prefix and an optional title, plus a PendingIntent for the
	 * manager's load intent of Podcast31151_playlist.json under its own request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		
		Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast31151_PlaylistManager.getActionPrefix());
		if ((title != null) && (!title.isEmpty()))
		{
			intent.putExtra("com.selbenix.mp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast31151_PlaylistManager.createLoadIntent(context, "Podcast31151_playlist.json");
		
		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	
	}
	
	
	/**
	 * Stores the request so it survives the permission round trip, then sets the sound at once if
	 * storage permission is held; otherwise asks, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt, new DialogInterface.OnClickListener()
				{
					
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The pending request code, 1, 2 or 3, becomes the permission
								// request code so onRequestPermissionsResult can pick the sound
								// type.
								ActivityCompat.requestPermissions(Podcast31151.this, new String[]
								{
									"android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast31151.this.pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing clears the pending request, so a later
								// settings result can't act on it.
								Podcast31151.this.pendingRequestCode = -1;
								Podcast31151.this.pendingTrackIndex = -1;
								break;
						}
					
					}
				
				}, new DialogInterface.OnCancelListener()
				{
					
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						
						Podcast31151.this.pendingRequestCode = -1;
						Podcast31151.this.pendingTrackIndex = -1;
					
					}
				
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]
			{
				"android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only types
		// getRingtoneTypeName accepts.
		switch (requestCode)
		{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	
	}
	
	
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		
		// One listener handles both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(prompt);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		
		switch (requestCode)
		{
			case 1:
				// grantResults is empty when the request was interrupted, so length is checked
				// before reading index 0.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including unknown codes passed to
		// the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	
	}
	
	
	/**
	 * Stores the request and asks the user to open the system's write-settings screen for this
	 * package; the answer returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt, new DialogInterface.OnClickListener()
		{
			
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.selbenix.mp3"));
						Podcast31151.this.startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						Podcast31151.this.pendingRequestCode = -1;
						Podcast31151.this.pendingTrackIndex = -1;
						break;
				}
			
			}
		
		}, new DialogInterface.OnCancelListener()
		{
			
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				
				Podcast31151.this.pendingRequestCode = -1;
				Podcast31151.this.pendingTrackIndex = -1;
			
			}
		
		});
	
	}
	
	
	private boolean canWriteSettings()
	{
		
		// Before API 23 the permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	
	}
	
	
	/**
	 * Fills and shows the info dialog for a track. The UI work is posted to the handler: the
	 * progress dialog is removed, then dialog 2 is shown.
	 */
	private void loadTrackInfo(final AudioItem item, final ListenerInfo info)
	{
		
		// Clearing the task and pending item first stops onSaveInstanceState from saving an
		// already finished fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				
				@Override
				public final void run()
				{
					
					Podcast31151.this.removeDialog(3);
					// A null or empty() result yields the title alone and an empty stream section.
					if ((info != null) && (info != ListenerInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");
						if (info.getName().length() > 0)
						{
							// Example: item title Morning Hour and stream name Radio One give
							// Morning Hour, a blank line, then Radio One.
							Podcast31151.this.trackInfoTitle = item.title + newLine + newLine + info.getName();
						}
						else
						{
							Podcast31151.this.trackInfoTitle = item.title;
						}
						// online 0 counts as offline.
						String offline = Podcast31151.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						
						// Builds the stream section as lines joined by the platform separator:
						// status, current and total listeners, peak, maximum and bitrate.
						Podcast31151.this.trackInfoShoutcast = new StringBuilder().append(offline).append(newLine).append(Podcast31151.this.getString(R.string.metadata_current_listeners, new Object[]
						{
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.totalListeners) })).append(newLine).append(Podcast31151.this.getString(R.string.metadata_peak_listeners, new Object[]
						{
							Integer.valueOf(info.peakListeners) })).append(newLine).append(Podcast31151.this.getString(R.string.metadata_max_listeners, new Object[]
						{
							Integer.valueOf(info.maxListeners) })).append(newLine).append(Podcast31151.this.getString(R.string.metadata_bitrate, new Object[]
						{
							Integer.valueOf(info.bitrate) })).toString();
					}
					else
					{
						Podcast31151.this.trackInfoTitle = item.title;
						Podcast31151.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					Podcast31151.this.trackInfoArtist = "";
					Podcast31151.this.trackInfoAlbum = "";
					Podcast31151.this.trackInfoYear = "";
					Podcast31151.this.trackInfoDescription = item.description;
					Podcast31151.this.trackInfoScrollY = 0;
					Podcast31151.this.showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
					// while it is true.
					Podcast31151.this.showDialog(2);
					Podcast31151.this.isNewBadHtml(item.uri);
				
				}
			
			});
		}
	
	}
	
	
	private boolean isNewBadHtml(String uri)
	{
		
		// A null uri gives false, so it counts as already seen.
		return (uri != null) && (!uri.equals(lastBadHtml));
	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		
		Dialog dialog = null;
		// Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
		// runs on every show, including the automatic re-show after recreation.
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and clears its item so a restored activity won't
				// restart it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						
						if (Podcast31151.this.trackInfoTask != null)
						{
							Podcast31151.this.trackInfoTask.cancel(true);
							Podcast31151.this.trackInfoTask = null;
							Podcast31151.this.pendingTrackInfoItem = null;
							Podcast31151.this.removeDialog(3);
						}
					
					}
				
				});
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						
						// Both the button and cancelling clear showingTrackInfo, so recreation
						// won't show the dialog again.
						Podcast31151.this.showingTrackInfo = false;
					
					}
				
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						
						Podcast31151.this.showingTrackInfo = false;
					
					}
				
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		TextView textView;
		switch (id)
		{
			case 3:
				// The fetch starts here, not in onCreateDialog, so a dialog re-shown after
				// recreation restarts it from the restored pendingTrackInfoItem.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem == null)
				{
					// Without an item there is nothing to fetch; removal is posted so it runs
					// after the current show completes.
					if (handler != null) handler.post(new Runnable()
					{
						
						@Override
						public final void run()
						{
							
							Podcast31151.this.removeDialog(3);
						
						}
					
					});
					return;
				}
				// Live streams query listener statistics, and an error falls back to
				// ListenerInfo.empty(). A uri equal to lastBadHtml skips the query.
				if (audioItem.trackType.isStream())
				{
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						MetadataTask.Listener streamListener = new MetadataTask.Listener()
						{
							
							@Override
							public final void onMetadataLoaded(ListenerInfo result)
							{
								
								Podcast31151.this.loadTrackInfo(audioItem, result);
							
							}
						
						};
						
						ShoutCastMetadataTask streamMetadataTask = new ShoutCastMetadataTask(streamListener);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[]
						{ audioItem.uri });
					}
					else
					{
						loadTrackInfo(audioItem, ListenerInfo.empty());
					}
					return;
				}
				pendingTrackInfoItem = audioItem;
				MetadataTask.Listener listener = new MetadataTask.Listener()
				{
					
					@Override
					public final void onMetadataLoaded(ListenerInfo result)
					{
						
						Podcast31151.this.loadTrackInfo(audioItem, result);
					
					}
				
				};
				
				if (audioItem.isAsset())
				{
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
					trackInfoTask = assetMetadataTask;
					try
					{
						String assetPath = audioItem.uri;
						
						// Assets live under the playlist's folder when one is set; folder audio
						// and uri ep1.mp3 give audio/ep1.mp3.
						String folder = playlist.folder;
						if ((folder != null) && (!"".equals(folder)))
						{
							assetPath = folder + "/" + assetPath;
						}
						// openFd throws IOException for a missing asset, and the catch then clears
						// the fetch state and removes the progress dialog.
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						assetMetadataTask.execute(new AssetFileDescriptor[]
						{ afd });
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						
						if (handler != null) handler.post(new Runnable()
						{
							
							@Override
							public final void run()
							{
								
								Podcast31151.this.removeDialog(3);
							
							}
						
						});
					}
				}
				else
				{
					// Items neither stream nor asset are read over HTTP from their uri.
					HttpMetadataTask uriMetadataTask = new HttpMetadataTask(listener);
					trackInfoTask = uriMetadataTask;
					uriMetadataTask.execute(new String[]
					{ audioItem.uri });
				}
				break;
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView1 != null)
					{
						// An empty title shows the track_has_no_title string instead.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							textView1.setText(trackInfoTitle);
						}
						else
						{
							textView1.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section switches between View.VISIBLE and View.GONE.
					// GONE removes heading, divider and text, so empty fields take no space.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the text is laid out;
								// before that the view has no content height to scroll into.
								scrollView.post(new Runnable()
								{
									
									@Override
									public final void run()
									{
										
										scrollView.scrollTo(0, Podcast31151.this.trackInfoScrollY);
									
									}
								
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
		}
	
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// 50 is the request code of the write-settings screen; resultCode is ignored and the
		// permission is checked again directly.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Continues the stored ringtone request, which then checks storage permission.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	
	}
	
	
	private boolean hasPhoneService()
	{
		
		TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhoneService;
		// A missing telephony manager counts as having phone service.
		if (localTelephonyManager != null && localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhoneService = false;
		}
		else
		{
			hasPhoneService = true;
		}
		return hasPhoneService;
	
	}
	
	
	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a stream, and phone
	 * support for ringtones only; then SetRingtoneService does the work with item, folder and
	 * type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					// Live streams have no file to copy, so the toast names the sound type and
					// stops.
					if (audioItem.trackType.isStream())
					{
						String unableToSetLiveStream = getString(R.string.unable_to_set_live_stream, new Object[]
						{ getRingtoneTypeName(type) });
						Toast.makeText(this, unableToSetLiveStream, Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed without phone support.
					if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selbenix.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.selbenix.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selbenix.mp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String unableToSetNoExternalStorage = getString(R.string.unable_to_set_no_external_storage, new Object[]
		{ getRingtoneTypeName(type) });
		
		Toast.makeText(this, unableToSetNoExternalStorage, Toast.LENGTH_LONG).show();
	
	}
	
	
	private String getRingtoneTypeName(int type)
	{
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}
		// Any other type throws IllegalArgumentException.
		throw new IllegalArgumentException("Invalid type: " + type);
	
	}
	
	
	private static boolean isExternalStorageMounted()
	{
		
		// Only MEDIA_MOUNTED counts; read-only media does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	
	}
	
	
	/**
	 * Example: title Ep 1, artist Host, album Show give Ep 1 (Host, Show) followed by the uri, all
	 * inside listening_to. An empty title yields the uri alone, and a null item an empty inner
	 * text.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		
		String trackTitle;
		
		if (audioItem != null)
		{
			trackTitle = audioItem.title;
			if ((trackTitle == null) || (trackTitle.length() <= 0))
			{
				trackTitle = "";
				String text = audioItem.uri;
				if ((text != null) && (text.length() > 0))
				{
					trackTitle = audioItem.uri;
				}
			}
			else
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// The parentheses appear only when at least one of artist, album or date is
				// present; commas go only between parts present.
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					trackTitle = trackTitle + " (";
					if (hasArtist)
					{
						trackTitle = trackTitle + artist;
						if (hasAlbum)
						{
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear)
						{
							// Dates are parsed by DateParser and shown with abbreviated month and
							// full date.
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackTitle = trackTitle + album;
							if (hasYear)
							{
								trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (hasYear)
							{
								trackTitle = trackTitle + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					trackTitle = trackTitle + ")";
				}
				if (trackTitle.length() > 0)
				{
					trackTitle = trackTitle + " ";
				}
				trackTitle = trackTitle + audioItem.uri;
			}
		}
		else
		{
			trackTitle = "";
		}
		String listeningText = getString(R.string.listening_to, new Object[]
		{ trackTitle });
		
		return listeningText;
	
	}
	
	
	/**
	 * Play starts the playlist's current track through the service; pause and stop send their
	 * actions; prev and next go through the service when it plays this list, else they move the
	 * local current index only.
	 */
	@Override
	public void onClick(View view)
	{
		
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = 0;
				// Without a playlist, track 0 is requested.
				if (playlist != null) trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// Only the local current row changes here; nothing plays, and the adapter
					// redraws to show the move.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			String toggleText = "";
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
				toggleText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				toggleText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
	
	
	private void startRefreshAnimation()
	{
		
		if (refreshMenuItem != null)
		{
			// Replaces the refresh icon with the progress layout; without the item yet, the
			// request is kept for onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	
	}
	
	
	private void stopRefreshAnimation()
	{
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	
	}
	
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		
		Intent intent = new Intent("com.selbenix.mp3.Podcast31151.PlaylistManager.action.LOAD", null, this, Podcast31151_PlaylistManager.class);
		
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31151_playlist.json");
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	
	}
	
	
	private void savePlaylist()
	{
		
		Intent intent = new Intent("com.selbenix.mp3.Podcast31151.PlaylistManager.action.SAVE", null, this, Podcast31151_PlaylistManager.class);
		
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", "Podcast31151_playlist.json");
		// The manager reads the playlist from its static slot, so it must be set before the
		// service starts.
		Podcast31151_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	
	}
	
	
	private void showStatusText(String statusText)
	{
		
		// Stored first so onSaveInstanceState keeps the text even when the view isn't found.
		this.statusText = statusText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(statusText);
	
	}
	
	
	private void startCacheStatusTask()
	{
		
		// Each call starts a new task and keeps only the latest in the field, for onStop to
		// cancel; an earlier one is cancelled here.
		if (cacheStatusTask != null) cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) cacheStatusTask.execute(new Void[0]);
	
	}
	
	
	// Hands the new playlist to the service, keeping the service's current track where the service already plays this playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetDefaults();
				// When the service list matches the old playlist, its index is left alone and only
				// the state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist keeps it; the method returns without
					// handing over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3, and the new list has one episode added
					// at the top, so index 3 holds a different item; indexOf then finds it at 4
					// and the current index becomes 4.
					boolean found = (serviceTrackIndex != -1) && (AudioItem.areSame(newPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()));
					if (!found)
					{
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null)
						{
							int newIndex = newPlaylist.indexOf(currentServiceItem);
							if (newIndex == -1)
							{
								// Item lookup falls back to a uri lookup; -1 when neither finds
								// the track, and then the index is not set.
								newIndex = newPlaylist.indexOf(currentServiceItem.uri);
							}
							serviceTrackIndex = newIndex;
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The new list takes the service's play state so rows and menus show it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor)
	{
		
		// -1 from the swatch is ignored and the previous color kept.
		if (mainColor != -1) toolbarColor = mainColor;
	
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		
		return false;
	
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		
		return false;
	
	}
	
	
	/**
	 * Empty on purpose, so nothing the base class does here runs.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	
	}
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		
		return true;
	
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's result broadcasts; both actions are received
	 * without further effect.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			
			if ("com.selbenix.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selbenix.mp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		
		}
	
	}
	
	/**
	 * Applies results from Podcast31151_PlaylistManager, read from its static current playlist.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			
			if ("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old list: the service is updated if it has none or holds this list.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// The delivered list takes the stored repeat mode and the shuffle mode from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast31151_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded list is saved again; expanded lists are not, since the expansion
					// asked the manager to save.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable could be loaded, so a full expansion follows.
				expandPlaylist();
			}
			else if ("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast31151_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.selbenix.mp3.Podcast31151.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.selbenix.mp3.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws IllegalArgumentException for a name that PlaylistManagerStatus
					// doesn't define.
					PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(statusText);
					// ERROR_EXPANDING stops the spinner and falls through to the other cases,
					// which do nothing.
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
						case ERROR_LOADING:
						case ERROR_SAVING:
					}
				}
			}
		
		}
	
	}
	
	/**
	 * Keeps list rows in step with cache changes and shows cache errors as toasts.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			if ("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if (("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.selbenix.mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					// The deletion toast appears only when the deleted uri belongs to this
					// playlist.
					if (playlist.indexOf(fromUri) != -1) Toast.makeText(Podcast31151.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.selbenix.mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
				// Only the two cache files this screen switches to and merges trigger a new status
				// pass and redraw.
				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast31151_cache.dat"))))
				{
					// Replaces the field, cancelling an earlier task.
					if (cacheStatusTask != null) cacheStatusTask.cancel(true);
					cacheStatusTask = new Podcast31151.CacheStatusTask();
					if (cacheStatusTask != null) cacheStatusTask.execute(new Void[0]);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selbenix.mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.selbenix.mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) Toast.makeText(Podcast31151.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		
		}
	
	}
	
	/**
	 * Updates list and progress views; every broadcast is ignored while the service plays a
	 * different playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.selbenix.mp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.selbenix.mp3.extra.STATE");
				intent.getIntExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.selbenix.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is updated only if a progress bar view is set; the label is looked
				// up lazily.
				if (progressBar != null)
				{
					int seekPosition = intent.getIntExtra("com.selbenix.mp3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) currentTimeView.setText(TimeFormat.formatMillis(seekPosition));
				}
			}
			else if (!"com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// TRACK_CHANGED and other unknown actions do nothing; only ERROR sets the status
				// text.
				if ("com.selbenix.mp3.broadcast.TRACK_CHANGED".equals(action)) return;
				if (!"com.selbenix.mp3.broadcast.ERROR".equals(action)) return;
				String error = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
				
				if (error != null) showStatusText(error);
			}
		
		}
	
	}
	
	/**
	 * Runs in the background over every playlist item, fixing cache flags and statuses, and
	 * reports whether anything changed so onPostExecute can redraw.
	 */
	final class CacheStatusTask
		extends AsyncTask<Void, Void, Boolean>
	{
		
		public CacheStatusTask()
		{
		
		}
		
		
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Without a playlist or cache service there is nothing to check and false is returned.
			boolean needsRefresh = false;
			if ((playlist == null) || (audioCacheService == null))
			{
				if (playlist != null)
				{
					if (audioCacheService == null)
					{
					}
				}
			}
			else
			{
				// validFile stays false unless isDeleteUnavailable is on and the cached file
				// exists at the cache service's path.
				boolean checkCacheFiles = CacheSettings.isDeleteUnavailable();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (audioService != null)
				{
					boolean isSamePlaylist = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isSamePlaylist = true;
					}
					// isCurrent is acted on only together with isSamePlaylist.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.none();
					int count = playlist.size();
					// isCancelled is tested per item, so cancel(true) stops the loop between
					// items.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrent = (item.isSameAs(currentItem));
							if (audioCacheService.isItemDownloaded(itemUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								
								// A flagged entry keeps its flag only when its file checks out;
								// otherwise the flag is cleared.
								if (cacheItem.flagged)
								{
									boolean validFile = false;
									if (checkCacheFiles)
									{
										boolean fileIsOnDev = false;
										if ((audioCacheService != null) && (cacheItem.uri != null) && (cacheItem.uri.length() > 0))
										{
											String cacheFile = audioCacheService.getItemPath(cacheItem.uri);
											if (new File(cacheFile).exists()) fileIsOnDev = true;
										}
										validFile = fileIsOnDev;
									}
									if (!validFile)
									{
										audioCacheService.setItemFlag(itemUri, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// An unflagged downloaded entry is flagged when its file
									// checks out, and reset to NONE otherwise.
									boolean validFile = false;
									if (checkCacheFiles)
									{
										boolean fileIsOnDev = false;
										if ((audioCacheService != null) && (cacheItem.uri != null) && (cacheItem.uri.length() > 0))
										{
											String cacheFile = audioCacheService.getItemPath(cacheItem.uri);
											if (new File(cacheFile).exists()) fileIsOnDev = true;
										}
										validFile = fileIsOnDev;
									}
									if (validFile)
									{
										audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.Status itemStatus = cacheItem.status;
								// With auto-download on, queued remote non-stream items are
								// downloaded.
								if ((autoDownload) && (itemStatus == CacheItem.Status.QUEUED))
								{
									if ((item.isRemote()) && (!item.trackType.isStream()))
									{
										audioCacheService.downloadFile(item.uri, false);
									}
								}
								else if (((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING)) && ((!isSamePlaylist) || (!isCurrent)))
								{
									audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
									needsRefresh = true;
								}
							}
							// The current track's entry is set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if ((isSamePlaylist) && (isCurrent))
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
									}
									else
									{
										audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
									}
									needsRefresh = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the flag and file pass runs; a valid flagged item
					// moves straight on to the next one.
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							if (audioCacheService.isItemDownloaded(itemUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								
								if (cacheItem.flagged)
								{
									boolean validFile = false;
									if (checkCacheFiles)
									{
										boolean fileIsOnDev = false;
										if ((audioCacheService != null) && (cacheItem.uri != null) && (cacheItem.uri.length() > 0))
										{
											String cacheFile = audioCacheService.getItemPath(cacheItem.uri);
											if (new File(cacheFile).exists()) fileIsOnDev = true;
										}
										validFile = fileIsOnDev;
									}
									if (validFile) continue;
									audioCacheService.setItemFlag(itemUri, false);
									needsRefresh = true;
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean validFile = false;
									if (checkCacheFiles)
									{
										boolean fileIsOnDev = false;
										if ((audioCacheService != null) && (cacheItem.uri != null) && (cacheItem.uri.length() > 0))
										{
											String cacheFile = audioCacheService.getItemPath(cacheItem.uri);
											if (new File(cacheFile).exists()) fileIsOnDev = true;
										}
										validFile = fileIsOnDev;
									}
									if (validFile)
									{
										audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(needsRefresh);
		}
		
		
		@Override
		protected final void onCancelled()
		{
		
		}
		
		
		@Override
		protected final void onPostExecute(Boolean needsRefresh)
		{
			// Runs on the main thread; the list redraws only if the pass changed something and
			// wasn't cancelled.
			if ((!isCancelled()) &&
				(needsRefresh) && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	
	}

}

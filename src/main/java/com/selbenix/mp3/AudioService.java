package com.selbenix.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of its playlist with a MediaPlayer. The screens bind to it (START) to read its
 * state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions. It tells them what it does by local broadcasts. An item the download cache holds ready
 * plays from its local file; any other remote item is streamed from its address. While it plays
 * it shows a notification that opens the playlist's episode screen.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The playback states; STATE_CHANGED carries name().
	 */
	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	public static final String ACTION_START = "com.selbenix.mp3.audio.action.START";
	public static final String ACTION_PLAY = "com.selbenix.mp3.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.selbenix.mp3.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.selbenix.mp3.audio.action.STOP";
	public static final String ACTION_NEXT = "com.selbenix.mp3.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.selbenix.mp3.audio.action.PREVIOUS";

	public static final String BROADCAST_STATE_CHANGED = "com.selbenix.mp3.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.selbenix.mp3.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.selbenix.mp3.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.selbenix.mp3.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "com.selbenix.mp3.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.selbenix.mp3.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_TO = "com.selbenix.mp3.extra.SEEK_TO";
	public static final String EXTRA_PLAYLIST_ID = "com.selbenix.mp3.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = "com.selbenix.mp3.extra.TITLE";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.selbenix.mp3.extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selbenix.mp3.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.selbenix.mp3.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.selbenix.mp3.extra.CURRENT_ITEM";
	public static final String EXTRA_SEEK_POSITION = "com.selbenix.mp3.extra.SEEK_POSITION";
	public static final String EXTRA_FILE = "com.selbenix.mp3.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.selbenix.mp3.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 31150;
	private static final long POSITION_INTERVAL = 1000L;

	/**
	 * The running instance, which the playlist managers' hooks reach; null when none runs.
	 */
	private static AudioService running;

	/**
	 * Which kind of screen plays here (2 for the podcast screens); the screens set it and
	 * STATE_CHANGED carries it as PLAYER_TYPE.
	 */
	public int playerType;
	/**
	 * The index of the current track in the playlist, -1 for none.
	 */
	public int currentIndex = -1;
	public State state = State.Stopped;

	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private MediaPlayer player;
	private boolean prepared;
	private boolean playingCached;
	private boolean streaming;
	/**
	 * Whether a prepared track starts at once; PLAY and setPlayOnReady set it, PAUSE and STOP
	 * clear it. A track prepared without it waits, paused.
	 */
	private boolean playOnReady;
	private int pendingSeek;

	/**
	 * A PLAY for a playlist not held here waits for the playlist manager to load it.
	 */
	private String awaitedPlaylistId;
	private PendingIntent awaitedLoadIntent;
	private int awaitedTrack;
	private int awaitedSeek;
	private BroadcastReceiver managerReceiver;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == State.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		Intent cacheIntent = new Intent("com.selbenix.mp3.AudioCache.action.START", null, this, AudioCacheService.class);
		cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		readPlayerType(intent);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// later binds get onRebind
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			readPlayerType(intent);
			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stopPlayback();
				stopSelf();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					playOnReady = true;
					startTrack(playlist.getCurrentIndex(), 0);
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.previous()) {
					playOnReady = true;
					startTrack(playlist.getCurrentIndex(), 0);
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		cacheService = null;
		if (running == this) running = null;
		super.onDestroy();
	}

	/**
	 * Told by a playlist manager, on its own thread, that it loaded a saved playlist. A PLAY
	 * waiting for that playlist then plays from it.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.isAwaiting(playlist)) {
					int track = service.awaitedTrack;
					int seek = service.awaitedSeek;
					service.stopAwaiting();
					service.setPlaylist(playlist);
					service.play(track, seek);
				}
			}
		});
	}

	/**
	 * Told by a playlist manager, on its own thread, that it expanded a playlist, given expanded. A
	 * PLAY waiting for that playlist then plays from it, as from a loaded one.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays this playlist from now on; a track in hand plays on. The playlist is told
	 * the state when it holds that track, else it is stopped.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		currentIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
		if (playlist != null) playlist.state = currentIndex != -1 ? state : State.Stopped;
	}

	/**
	 * The track in hand, or AudioItem.none() when there is none.
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.none();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * The current track's title; else the TITLE a PLAY gave, as while its playlist loads; else
	 * the no_track text.
	 */
	public String getCurrentTitle() {
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
		if (nowPlayingText != null && nowPlayingText.length() > 0) return nowPlayingText;
		return getString(R.string.no_track);
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	/**
	 * The track is prepared: its position and duration can be read.
	 */
	public boolean isPrepared() {
		return player != null && prepared;
	}

	/**
	 * Playback is wanted: set by PLAY and setPlayOnReady(true), cleared by PAUSE and STOP.
	 */
	public boolean isActive() {
		return playOnReady;
	}

	public void setPlayOnReady(boolean playOnReady) {
		this.playOnReady = playOnReady;
	}

	/**
	 * The track in hand comes from the web, not from the download cache.
	 */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/**
	 * The track in hand plays from the download cache's local file.
	 */
	public boolean isPlayingCached() {
		return player != null && playingCached;
	}

	/**
	 * The position in milliseconds, -1 when no track is prepared.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in milliseconds, -1 when no track is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track; a track still preparing starts there.
	 */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		} else if (state == State.Preparing) {
			pendingSeek = position;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffle() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	private void readPlayerType(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
	}

	/**
	 * PLAY names a track of the playlist held here, or, with PLAYLIST_ID and PLAYLIST_LOAD_INTENT,
	 * of a playlist to be loaded first.
	 */
	private void onPlay(Intent intent) {
		int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			nowPlayingText = title;
			broadcastNowPlayingText();
		}
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		stopAwaiting();
		if (playlistId != null && loadIntent != null
				&& (playlist == null || playlist.size() == 0 || !playlistId.equals(playlist.id))) {
			awaitPlaylist(playlistId, loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), track, seek);
		} else {
			play(track, seek);
		}
	}

	/**
	 * Plays the track at index (-1: the track in hand, else the first). The track in hand is
	 * resumed when paused and left alone when playing or preparing.
	 */
	private void play(int index, int seek) {
		playOnReady = true;
		if (playlist == null) return;
		if (index == -1) index = currentIndex != -1 ? currentIndex : 0;
		AudioItem item = playlist.getItem(index);
		if (item != null && item.isSameAs(currentItem) && player != null) {
			if (state == State.Paused && prepared) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		startTrack(index, seek);
	}

	/**
	 * Makes the item at index the current track and prepares it, from the cache's file when that
	 * is ready, else from its uri; it starts there at seek milliseconds.
	 */
	private void startTrack(int index, int seek) {
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		boolean changed = index != currentIndex || !item.isSameAs(currentItem);
		if (changed) markCacheStatus(State.Stopped);
		releasePlayer();
		currentIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		pendingSeek = seek;
		if (changed) {
			Intent i = newBroadcast(BROADCAST_TRACK_CHANGED);
			i.putExtra(EXTRA_TRACK_INDEX, index);
			broadcastManager.sendBroadcast(i);
			broadcastNowPlayingText();
		}

		String source = item.uri;
		if (item.isRemote() && cacheService != null && cacheService.isItemReady(item.uri)) {
			String path = cacheService.getItemPath(item.uri);
			if (path != null && path.length() > 0 && new File(path).exists()) {
				source = path;
				playingCached = true;
			}
		}
		streaming = item.isRemote() && !playingCached;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(State.Preparing);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(source);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0) mp.seekTo(pendingSeek);
		pendingSeek = 0;
		if (playOnReady) {
			mp.start();
			setState(State.Playing);
		} else {
			setState(State.Paused);
		}
	}

	/**
	 * The repeat mode decides what follows: the same track (ONE_TRACK), the next one, the first
	 * after the last (ALL_TRACKS), or, after the last, a stop (OFF).
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// the finished track's resume position goes back to its start
		broadcastPosition(0);
		if (playlist != null) {
			playlist.setCurrentIndex(currentIndex);
			if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
				startTrack(playlist.getCurrentIndex(), 0);
				return;
			}
		}
		stopPlayback();
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// handled: no completion follows
		return true;
	}

	/**
	 * The track can't be played: the service stops and says so.
	 */
	private void fail() {
		String message = getString(R.string.audio_error_playing, getCurrentTitle());
		stopPlayback();
		Intent i = newBroadcast(BROADCAST_ERROR);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(i);
		stopSelf();
	}

	private void pause() {
		playOnReady = false;
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
			broadcastPosition(getPosition());
		}
	}

	private void stopPlayback() {
		stopAwaiting();
		playOnReady = false;
		releasePlayer();
		if (state != State.Stopped) setState(State.Stopped);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		playingCached = false;
		streaming = false;
	}

	/**
	 * Sets and broadcasts the state, keeps the playlist's copy and the notification in step, and
	 * runs the position updates while playing.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) playlist.state = newState;
		markCacheStatus(newState);

		Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
		i.putExtra(EXTRA_STATE, newState.name());
		i.putExtra(EXTRA_PLAYER_TYPE, playerType);
		i.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcastManager.sendBroadcast(i);

		handler.removeCallbacks(positionUpdater);
		if (newState == State.Playing) handler.post(positionUpdater);

		if (newState == State.Preparing || newState == State.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState == State.Paused) {
			// the notification stays, but may be swiped away
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Keeps the current track's cache status in step, by the rule of the list screens' cache
	 * check: Playing marks it STREAMING or PLAYING, Paused marks it PAUSED, and Stopped turns a
	 * playback status into STOPPED.
	 */
	private void markCacheStatus(State newState) {
		if (cacheService == null || currentItem == null) return;
		String uri = currentItem.uri;
		if (newState == State.Playing) {
			cacheService.setItemStatus(uri, isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
		} else if (newState == State.Paused) {
			cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
		} else if (newState == State.Stopped) {
			CacheItem.Status status = cacheService.getItemStatus(uri);
			if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING || status == CacheItem.Status.PAUSED) {
				cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
			}
		}
	}

	/**
	 * Tapping it opens the playlist's episode screen at the current track.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getCurrentTitle())
				.setOngoing(state != State.Paused)
				.setOnlyAlertOnce(true);
		if (playlist != null) {
			builder.setContentText(playlist.title);
			if (playlist.activityClassName != null && playlist.activityClassName.length() > 0) {
				Intent intent = new Intent().setClassName(this, playlist.activityClassName);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);
				intent.putExtra("fromNotification", true);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		return builder.build();
	}

	private Intent newBroadcast(String action) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}

	private void broadcastPosition(int position) {
		if (currentItem == null) return;
		Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
		i.putExtra(EXTRA_SEEK_POSITION, position);
		i.putExtra(EXTRA_FILE, currentItem.uri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastNowPlayingText() {
		Intent i = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		i.putExtra(EXTRA_TITLE, getCurrentTitle());
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Asks the playlist manager to load the playlist and waits for its hook. A load that finds no
	 * saved playlist (the manager's PLAYLIST_NOT_LOADED) ends the wait with an ERROR.
	 */
	private void awaitPlaylist(String playlistId, PendingIntent loadIntent, String managerPrefix, int track, int seek) {
		awaitedPlaylistId = playlistId;
		awaitedLoadIntent = loadIntent;
		awaitedTrack = track;
		awaitedSeek = seek;
		if (managerPrefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// STALE answers a caller that asked for a younger file; this load takes any age
					if (!"STALE".equals(intent.getStringExtra("com.selbenix.mp3.PlaylistManager.extra.STATUS"))) {
						stopAwaiting();
						Intent i = newBroadcast(BROADCAST_ERROR);
						i.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playlist_not_loaded));
						broadcastManager.sendBroadcast(i);
						if (state == State.Stopped) stopSelf();
					}
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		sendLoadIntent();
	}

	private boolean isAwaiting(Playlist p) {
		return awaitedPlaylistId != null && p != null && awaitedPlaylistId.equals(p.id);
	}

	private void sendLoadIntent() {
		try {
			awaitedLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void stopAwaiting() {
		awaitedPlaylistId = null;
		awaitedLoadIntent = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}
}

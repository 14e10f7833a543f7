/*
 * Tests playback control through the audio service against simulated media timing. bind creates
 * the service through its controller, takes the instance from the binder and optionally hands it
 * the playlist. send starts a command and then idles the main looper for zero time. idle advances
 * Robolectric's main looper clock, and the shadow MediaPlayer follows that clock. As a result,
 * preparing, playback positions and track ends follow exactly from the summed idle times.
 * broadcasts keeps every local broadcast in order; states() and last() read it without removing
 * anything.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.selbenix.mp3.stubs.PodcastHost;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the screens do: bound with START, handed the playlist, then started
 * with PLAY, PAUSE, STOP, NEXT and PREVIOUS, listening to its local broadcasts. The playlist is
 * Podcast31150's, expanded from its feed on the podcast host stand-in; the shadow MediaPlayer
 * plays each episode for 2 s after 100 ms of preparing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Registered for every track URI in setUp: each track prepares in 100 ms and then plays for
	 * 2000 ms.
	 */
	private static final int DURATION = 2000;
	private static final int PREPARING = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Playlist playlist;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() throws IOException {
		AppHost.newProcess();
		PodcastHost.start();
		Resources res = app.getResources();
		// The builder fills the tracks from the resource arrays; the size check guarantees that
		// indexes 0 to 2 exist for the tests.
		playlist = new Playlist.PlaylistBuilder("Podcast31150/podcast_playlist_2", "Podcast 31150")
				.addTracks(res.getStringArray(R.array.Podcast31150_track_files), res.getStringArray(R.array.Podcast31150_track_titles),
						res.getStringArray(R.array.Podcast31150_track_descriptions), res.getStringArray(R.array.Podcast31150_track_types))
				.build();
		assertEquals(3, playlist.size());
		// The notification's tap intent targets this class, as the first test checks.
		playlist.activityClassName = "com.selbenix.mp3.Podcast31150_Episode";
		for (int i = 0; i < playlist.size(); i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new MediaInfo(DURATION, PREPARING));
		}
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// Broadcasts that carry the default category match only if the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// The controller is still null if a test failed before binding.
		if (controller != null) controller.destroy();
	}

	/** Binds as the screens' onStart does, then hands over a playlist as onServiceConnected does. */
	private void bind(Playlist handed) {
		// Player type 2 is the same value send attaches. idle(0) runs the tasks posted during
		// create and bind.
		Intent intent = new Intent(AudioService.ACTION_START, null, app, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		controller = Robolectric.buildService(AudioService.class, intent).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).service.get();
		idle(0);
		if (handed != null) {
			service.setPlaylist(handed);
			service.setPlayOnReady(true);
		}
	}

	/** Starts the service with action; a trackIndex of -2 or a negative seekTo leaves that extra out. */
	private void send(String action, int trackIndex, int seekTo) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// -2 marks a missing index; the player type extra is only added together with an index.
		if (trackIndex != -2) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		if (seekTo >= 0) intent.putExtra(AudioService.EXTRA_SEEK_TO, seekTo);
		// Every call passes start id 1.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	private void send(String action) {
		send(action, -2, -1);
	}

	private static void idle(long millis) {
		// Runs every main-looper task due within the given time, and moves the simulated clock
		// forward by that amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) states.add(i.getStringExtra(AudioService.EXTRA_STATE));
		}
		return states;
	}

	private Intent last(String action) {
		// Returns the most recent broadcast with the action, or null if none came.
		Intent found = null;
		for (Intent i : broadcasts) {
			if (action.equals(i.getAction())) found = i;
		}
		return found;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void playStartsTheTrackAtItsSeekPositionAndReportsIt() {
		bind(playlist);
		// Index 1 at 500: the service prepares at once and reports position -1. After 100 ms it
		// plays at 500, and after another 1000 ms it is at 1500.
		send(AudioService.ACTION_PLAY, 1, 500);
		assertEquals(AudioService.State.Preparing, service.getState());
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(-1, service.getPosition());

		idle(PREPARING);
		assertEquals(List.of("Preparing", "Playing"), states());
		Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertTrue(playlist.getItem(1).isSameAs(state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)));
		assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
		assertEquals(1, service.currentIndex);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, playlist.state);
		assertEquals(DURATION, service.getDuration());
		assertEquals(500, service.getPosition());
		// The title of index 1 comes from the playlist resources.
		assertEquals("Episode 2", service.getCurrentTitle());

		idle(1000);
		assertEquals(1500, service.getPosition());
		Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
		assertEquals(1500, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
		assertEquals(playlist.getUri(1), position.getStringExtra(AudioService.EXTRA_FILE));

		// the now-playing notification opens the playlist's episode screen
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.selbenix.mp3.Podcast31150_Episode", tap.getComponent().getClassName());
		// The tap intent carries the playing index.
		assertEquals(1, tap.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void pauseHoldsThePositionPlayResumesItAndStopResetsIt() {
		bind(playlist);
		// Play 0, then idle 100 + 800: preparing takes 100 ms, so the position is 800. Paused for
		// 500 ms it stays at 800. Resumed for 300 ms it reaches 1100.
		send(AudioService.ACTION_PLAY, 0, -1);
		idle(PREPARING + 800);
		send(AudioService.ACTION_PAUSE);
		assertTrue(service.isPaused());
		idle(500);
		assertEquals(800, service.getPosition());

		// the play button sends the current index: the paused track goes on where it was
		send(AudioService.ACTION_PLAY, playlist.getCurrentIndex(), -1);
		assertTrue(service.isPlaying());
		idle(300);
		assertEquals(1100, service.getPosition());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		// A single notification is shown, even across pause and resume.
		assertEquals(1, notifications().size());

		// STOP resets the position to -1, leaves the foreground, clears notifications and stops
		// the service.
		send(AudioService.ACTION_STOP);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(AudioService.State.Stopped, playlist.state);
		assertEquals(-1, service.getPosition());
		assertFalse(service.isPrepared());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(notifications().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextPreviousAndTheRepeatModesPickTheTrackToPlay() {
		bind(playlist);
		send(AudioService.ACTION_PLAY, 0, -1);
		// Next from 0 gives 1, next again gives 2, and previous comes back to 1; only then does
		// idling prepare track 1.
		send(service.getNextAction());
		assertEquals(1, service.currentIndex);
		send(service.getNextAction());
		send(service.getPreviousAction());
		idle(PREPARING);
		assertEquals(1, service.currentIndex);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(playlist.getItem(1).isSameAs(service.getCurrentItem()));

		// OFF: the last track ends and the service stops there
		send(AudioService.ACTION_PLAY, 2, -1);
		idle(PREPARING + DURATION);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(2, service.currentIndex);
		assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		// ONE_TRACK: it plays again
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 2, -1);
		// 100 + 2000 ends the track, another 100 prepares it again, and 10 ms more leaves it at
		// position 10.
		idle(PREPARING + DURATION + PREPARING + 10);
		assertTrue(service.isPlaying());
		assertEquals(2, service.currentIndex);
		assertEquals(10, service.getPosition());

		// ALL_TRACKS: the first follows the last
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The replayed track ends 2000 ms later and, 100 ms after that, index 0 is playing.
		idle(DURATION + PREPARING);
		assertTrue(service.isPlaying());
		assertEquals(0, service.currentIndex);
		assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
	}

	@Test
	public void anEpisodeTheCacheHoldsReadyPlaysFromItsFile() throws IOException {
		String url = playlist.getUri(0);
		File file = new File(app.getFilesDir(), "episode3.wav");
		// An empty file is enough, since the shadow player takes its timing from MediaInfo.
		new FileOutputStream(file).close();
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setPath(url, file.getPath());
		map.setFlag(url, true);
		// The map marks the URL ready at the file path and is registered under the main cache
		// name. Binding the cache service through the shadow means AudioService's bind receives
		// this instance.
		AudioCacheService.registerCacheMap("audio_cache.dat", map);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.switchCache("audio_cache.dat");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// streaming the episode would fail
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no network"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATION, PREPARING));

		bind(playlist);
		send(AudioService.ACTION_PLAY, 0, -1);
		idle(PREPARING);
		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingCached());
		assertFalse(service.isStreaming());
		assertNull(last(AudioService.BROADCAST_ERROR));
	}

	@Test
	public void aTrackThatFailsGivesAnErrorAndLeavesTheServiceStopped() {
		// Track 0 fails 700 ms into playback, and track 1 throws as soon as it is opened.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(playlist.getUri(0)))
				.scheduleErrorAtOffset(700, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("unreachable"));
		bind(playlist);

		// fails while playing
		send(AudioService.ACTION_PLAY, 0, -1);
		idle(PREPARING + 1000);
		assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
		// Index 0's title appears in the message; for index 1 below it is "Episode 2".
		assertEquals("Can't play Episode 3", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(-1, service.getPosition());
		assertTrue(notifications().isEmpty());

		// fails to open
		broadcasts.clear();
		send(AudioService.ACTION_PLAY, 1, -1);
		assertEquals(List.of("Preparing", "Stopped"), states());
		assertEquals("Can't play Episode 2", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The PLAY that Podcast31150.createPlayIntent makes, for its playlist's third track. */
	private Intent playFromManager() {
		// The PLAY carries the playlist id, a title and a PendingIntent that loads the playlist
		// through its manager, so the service can play without a playlist handed over.
		return new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id).putExtra(AudioService.EXTRA_TITLE, "Episode 1")
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast31150_PlaylistManager.getActionPrefix())
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
						Podcast31150_PlaylistManager.createLoadIntent(app, "Podcast31150_playlist.json"), 0));
	}

	@Test
	public void aPlayForAPlaylistNotHeldLoadsItThroughItsManager() throws IOException {
		bind(null);
		Intent play = playFromManager();

		// no saved playlist: the wait ends with an error
		controller.withIntent(play).startCommand(0, 1);
		loadAsTheManager();
		assertEquals("The playlist could not be loaded", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(AudioService.State.Stopped, service.getState());

		new Playlist.PlaylistFile(playlist).write(app, "Podcast31150_playlist.json");
		controller.withIntent(play).startCommand(0, 2);
		// The title from EXTRA_TITLE is current before the playlist has loaded.
		assertEquals("Episode 1", service.getCurrentTitle());
		loadAsTheManager();
		idle(PREPARING);
		assertTrue(service.isPlaying());
		assertEquals(2, service.currentIndex);
		assertTrue(service.getPlaylist().isSamePlaylist(playlist));
		assertTrue(playlist.getItem(2).isSameAs(service.getCurrentItem()));
	}

	@Test
	public void aPlayForAPlaylistBeingExpandedPlaysFromTheExpandedOne() {
		bind(null);
		// The manager's current playlist is one that has only the name set, so the service has to
		// wait for the expansion.
		Playlist.Builder unexpanded = new Playlist.Builder(app);
		unexpanded.name = playlist.id;
		Podcast31150_PlaylistManager.setCurrentPlaylist(unexpanded.build());
		controller.withIntent(playFromManager()).startCommand(0, 1);
		// the list screen's expansion ends before the manager takes the load the service asked for
		Intent expand = PlaylistManagerTest.expand(app, Podcast31150_PlaylistManager.class, "Podcast31150");
		// onHandleIntent runs on the test thread, so the expansion is complete before the next
		// line.
		Robolectric.buildService(Podcast31150_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		idle(PREPARING);
		assertTrue(service.isPlaying());
		assertTrue(playlist.getItem(2).isSameAs(service.getCurrentItem()));
	}

	/** Runs the LOAD that the service asked of the playlist manager, as its worker would. */
	private void loadAsTheManager() {
		Intent load = shadowOf(app).getNextStartedService();
		// the bind to the download cache is listed too
		while (load != null && !Podcast31150_PlaylistManager.ACTION_LOAD.equals(load.getAction())) {
			load = shadowOf(app).getNextStartedService();
		}
		assertNotNull(load);
		// The LOAD is handled on the test thread; idle(0) then delivers its result to the service.
		// assertNotNull fails if no LOAD was queued.
		Robolectric.buildService(Podcast31150_PlaylistManager.class, load).create().get().onHandleIntent(load);
		idle(0);
	}
}

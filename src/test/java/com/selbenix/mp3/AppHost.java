package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v4.content.LocalBroadcastManager;
import com.selbenix.mp3.stubs.PodcastHost;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the screens under Robolectric: the stub podcast host serves the feeds,
 * storage is mounted, every media source plays for two seconds, bindService connects to one
 * running AudioService and AudioCacheService, and services the app starts run in one instance per
 * class, as on a device.
 */
final class AppHost {
	static final int DURATION = 2000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/** The actions of the service starts the app made, in order. */
	final List<String> started = new ArrayList<>();
	private int startId;

	AppHost() throws java.io.IOException {
		PodcastHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 100));
		newProcess();
		bindable(AudioCacheService.class, "com.selbenix.mp3.AudioCache.action.START");
		bindable(AudioService.class, "com.selbenix.mp3.audio.action.START");
	}

	/**
	 * A new process: what the app keeps in static fields is gone, LocalBroadcastManager's instance
	 * with the receivers an earlier test left registered too. Robolectric keeps them from test to test.
	 */
	static void newProcess() {
		for (String cache : new String[] {"audio_cache.dat", "Podcast31149_cache.dat", "Podcast31150_cache.dat", "Podcast31151_cache.dat"}) {
			AudioCacheService.registerCacheMap(cache, null);
		}
		Podcast31149_PlaylistManager.setCurrentPlaylist(null);
		Podcast31150_PlaylistManager.setCurrentPlaylist(null);
		Podcast31151_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** bindService with the action the app binds with connects to the running instance. */
	private void bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls.getName());
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			running.put(cls.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Runs what the app started and the main looper's work until done, for at most ten seconds; the
	 * looper's clock moves on with the real one.
	 */
	void until(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			play(10);
			sleep(10);
		}
		pump();
	}

	/** Lets playback time pass: the main looper's clock moves on by millis. */
	void play(long millis) {
		pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/** The list screen's row at position once its feed is listed. */
	View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	/** The list screen shows its podcast's title and, in its first row, the feed's newest episode. */
	void listsFeed(Activity screen, String title) {
		assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		View first = row(screen, 0);
		assertEquals("Episode 3", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Jan 20, 2025", ((TextView) first.findViewById(R.id.date_text)).getText().toString());
	}

	/** Started again, the list screen has its manager load the saved playlist, not fetch the feed. */
	<T extends Activity> T loadsSavedPlaylist(Class<T> listScreen, String manager) {
		started.clear();
		T screen = Robolectric.buildActivity(listScreen).setup().get();
		assertEquals("Episode 1", ((TextView) row(screen, 2).findViewById(R.id.title_text)).getText().toString());
		assertTrue(started.contains(manager + "LOAD"));
		assertFalse(started.contains(manager + "EXPAND"));
		return screen;
	}

	/** Refresh shows its progress on the toolbar until the manager has fetched the feed again. */
	void refreshFetchesFeedAgain(Activity screen, String manager) {
		started.clear();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		until(() -> menu.findItem(R.id.refresh).getActionView() == null);
		assertTrue(started.contains(manager + "EXPAND"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** The list menu's repeat items set the playing playlist's repeat mode; Preferences opens its screen. */
	void repeatModesAndPreferences(Activity screen) {
		AudioService service = service(AudioService.class);
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.preferences, 0);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Long-presses the list's row and picks the context menu item with that title. */
	void contextItem(Activity screen, int position, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		String title = screen.getString(titleId);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		throw new AssertionError("no " + title + " in the context menu");
	}

	/** Opens the list screen, taps its row and opens the episode screen that the tap starts. */
	<T extends Activity> T openEpisode(Class<? extends Activity> listScreen, Class<T> episodeScreen, int position) {
		Activity screen = Robolectric.buildActivity(listScreen).setup().get();
		row(screen, position).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
		T episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
		until(() -> episode.findViewById(R.id.seekbar) != null);
		return episode;
	}

	/**
	 * On the episode screen, Play streams the episode (Pause takes Play's place, the seek bar and
	 * time move on) and Pause pauses it. Returns the seek bar.
	 */
	SeekBar streamAndPause(Activity episode) {
		AudioService audio = service(AudioService.class);
		episode.findViewById(R.id.play).performClick();
		until(audio::isPlaying);
		assertTrue(audio.isStreaming());
		play(1000);
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals("0:01", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		until(audio::isPaused);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		return seekBar;
	}

	/**
	 * In the Download play mode: Play on the episode screen downloads the episode at uri without
	 * playing it (the progress bar fills, the status reads Downloaded, the resume point Play stored
	 * stays); Play again plays the local copy.
	 */
	void downloadThenPlayLocalCopy(Activity episode, String uri) {
		AudioService audio = service(AudioService.class);
		AudioCacheService cache = service(AudioCacheService.class);
		episode.findViewById(R.id.play).performClick();
		int resumeAt = cache.getItemPriority(uri);
		until(() -> "Downloaded".equals(text(episode, R.id.status_text)) || audio.isPlaying());
		assertFalse(audio.isPlaying());
		assertEquals(resumeAt, cache.getItemPriority(uri));
		ProgressBar progress = episode.findViewById(R.id.download_progress);
		assertTrue(progress.getMax() > 0);
		assertEquals(progress.getMax(), progress.getProgress());
		episode.findViewById(R.id.play).performClick();
		until(audio::isPlaying);
		assertTrue(audio.isPlayingCached());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private void pump() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				started.add(intent.getAction());
				Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
				service.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

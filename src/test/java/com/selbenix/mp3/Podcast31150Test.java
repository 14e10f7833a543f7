/*
 * Walks the Podcast31150 list screen, episode screen, notification and cache through user actions,
 * with AppHost making the steps happen. The list tests check that the manager expands and saves
 * the feed, and that a later start loads the saved playlist even when a stale EXPANDING status is
 * left behind. The episode tests stream, pause, seek, rewind and stop through the service. The
 * menu test also covers the cache service: download, readiness after returning to the list,
 * delete, and a failed download's toast. Indices follow the newest-first feed: index i is Episode
 * 3 - i.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.selbenix.mp3.stubs.PodcastHost;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/**
 * The Podcast31150 screens' jobs as a user reaches them, with AppHost playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31150Test {
	/**
	 * The prefix of this family's manager action strings, used to compare against host.started.
	 */
	private static final String MANAGER = "com.selbenix.mp3.Podcast31150.PlaylistManager.action.";
	private AppHost host;

	@org.junit.Before
	public void setUp() throws Exception {
		host = new AppHost();
	}


	@Test
	public void opensWithTheFeedsEpisodesListedAndLoadsTheSavedPlaylistOnTheNextStart() {
		ActivityController<Podcast31150> first = Robolectric.buildActivity(Podcast31150.class).setup();
		host.listsFeed(first.get(), "Podcast 31150");
		assertTrue(host.started.contains(MANAGER + "EXPAND"));
		// The list waits until the manager has saved the feed, so there is a file for the restart
		// to load.
		host.until(() -> Podcast31150_PlaylistManager.readStatus(first.get()) == PlaylistManagerStatus.SAVED);
		first.pause().stop().destroy();

		// a restart: the manager holds no playlist and reads the saved one, though the process was
		// killed while expanding and left that status behind
		Podcast31150_PlaylistManager.setCurrentPlaylist(null);
		// Writing EXPANDING under the manager's STATUS key stands for a process killed in the
		// middle of an expansion.
		first.get().getSharedPreferences("com.selbenix.mp3.Podcast31150.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistManagerStatus.EXPANDING.name()).commit();
		Podcast31150 second = host.loadsSavedPlaylist(Podcast31150.class, MANAGER);
		// the now-playing notification opens the episode screen after a restart too
		host.contextItem(second, 0, R.string.audio_context_menu_stream);
		host.until(host.service(AudioService.class)::isPlaying);
		// The first notification posted is the now-playing one, and its content intent must point
		// at the episode screen class.
		Notification playing = shadowOf((NotificationManager) second.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(Podcast31150_Episode.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void refreshFetchesTheFeedAgainShowingProgressUntilExpanded() {
		Podcast31150 screen = Robolectric.buildActivity(Podcast31150.class).setup().get();
		host.row(screen, 0);
		// Refresh is checked only after the first expansion has been saved.
		host.until(() -> Podcast31150_PlaylistManager.readStatus(screen) == PlaylistManagerStatus.SAVED);
		host.refreshFetchesFeedAgain(screen, MANAGER);
	}

	@Test
	public void tappingAnEpisodeOpensItsScreen() {
		// Index 1 is Episode 2, shown as "2 of 3"; this test only requires the description to be
		// non-empty.
		Podcast31150_Episode episode = host.openEpisode(Podcast31150.class, Podcast31150_Episode.class, 1);
		assertEquals("Episode 2", AppHost.text(episode, R.id.title_text));
		assertEquals("2 of 3", AppHost.text(episode, R.id.track_text));
		assertTrue(AppHost.text(episode, R.id.date_text).contains("2025"));
		assertTrue(AppHost.text(episode, R.id.description_text).length() > 0);
	}

	@Test
	public void playStreamsPausesSeeksRewindsAndStops() {
		Podcast31150_Episode episode = host.openEpisode(Podcast31150.class, Podcast31150_Episode.class, 0);
		AudioService service = host.service(AudioService.class);
		SeekBar seekBar = host.streamAndPause(episode);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		// Both the progress change and the end of the touch are delivered, as a real drag would
		// deliver them.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		host.until(() -> service.getPosition() == 1500);

		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.rewind, 0);
		host.until(() -> service.getPosition() == 0);
		// Play after the rewind resumes streaming. The status text reads "Streaming" while playing
		// and goes empty after stop.
		episode.findViewById(R.id.play).performClick();
		host.until(service::isPlaying);
		assertEquals("Streaming", AppHost.text(episode, R.id.status_text));
		menu.performIdentifierAction(R.id.stop, 0);
		host.until(() -> service.getState() == AudioService.State.Stopped);
		assertEquals("", AppHost.text(episode, R.id.status_text));

		// Index 2 is Episode 1. Going to the current track shows Episode 3, index 0, the episode
		// still held by the service.
		Podcast31150_Episode other = host.openEpisode(Podcast31150.class, Podcast31150_Episode.class, 2);
		assertEquals("Episode 1", AppHost.text(other, R.id.title_text));
		((Toolbar) other.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("Episode 3", AppHost.text(other, R.id.title_text));
	}

	@Test
	public void inDownloadModePlayDownloadsThenPlaysTheLocalCopy() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		Podcast31150_Episode episode = host.openEpisode(Podcast31150.class, Podcast31150_Episode.class, 0);
		// Index 0 is Episode 3, hence episode URL 3.
		host.downloadThenPlayLocalCopy(episode, PodcastHost.episodeUrl(31150, 3));
	}

	@Test
	public void theListsContextAndOptionsMenusDoWhatTheySay() {
		ActivityController<Podcast31150> controller = Robolectric.buildActivity(Podcast31150.class).setup();
		Podcast31150 screen = controller.get();
		AudioService service = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		host.contextItem(screen, 0, R.string.audio_context_menu_stream);
		host.until(service::isPlaying);
		// the row follows the player
		assertEquals("Streaming", ((TextView) host.row(screen, 0).findViewById(R.id.status_text)).getText().toString());
		host.play(500);
		host.contextItem(screen, 0, R.string.audio_context_menu_pause);
		host.until(service::isPaused);
		host.contextItem(screen, 0, R.string.audio_context_menu_rewind);
		host.until(() -> service.getPosition() == 0);
		host.contextItem(screen, 0, R.string.audio_context_menu_stop);
		host.until(() -> service.getState() == AudioService.State.Stopped);
		assertEquals("", ((TextView) host.row(screen, 0).findViewById(R.id.status_text)).getText().toString());

		String uri = ((AudioItem) ((PodcastListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri;
		// Index 1, Episode 2, is downloaded through the cache service directly, not through the
		// menu.
		cache.downloadFile(uri, false);
		host.until(() -> cache.isItemReady(uri));
		// back on the list, it checks the cache against the files: the downloaded one stays ready
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Going through pause, stop, start and resume brings the list back, and returning makes it
		// check the cache against the files on disk.
		controller.pause().stop().start().resume();
		host.play(10);
		assertTrue(cache.isItemReady(uri));
		// The path is read while the item is still cached, so the delete can be checked by the
		// file's absence.
		String path = cache.getItemPath(uri);
		host.contextItem(screen, 1, R.string.audio_context_menu_delete);
		host.until(() -> !new File(path).exists() && !cache.isItemReady(uri));
		// a failed download's message reaches the list
		cache.downloadFile(PodcastHost.episodeUrl(31150, 9), false);
		host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download failed (HTTP 404)"));

		host.repeatModesAndPreferences(screen);
	}
}

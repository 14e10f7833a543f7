/*
 * Walks the Podcast31151 list and episode screens through user actions, with AppHost making each
 * step happen and host.until waiting on the expected state. Besides listing and refresh, it covers
 * a launch intent asking to play a track, which must play once and not again after a recreate. It
 * also covers an episode screen that rereads the play mode on each start, and the list's menus,
 * including the cache download and delete. Indices follow the newest-first feed: index i is
 * Episode 3 - i.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import com.selbenix.mp3.stubs.PodcastHost;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Podcast31151 screens' jobs as a user reaches them, with AppHost playing Android's part. Their
 * code is Podcast31151's own, written to the same pattern as Podcast31150's.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31151Test {
	/**
	 * The prefix of this family's manager action strings, which the refresh helper checks against.
	 */
	private static final String MANAGER = "com.selbenix.mp3.Podcast31151.PlaylistManager.action.";
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}


	@Test
	public void listsTheFeedAndRefreshFetchesItAgain() {
		Podcast31151 screen = Robolectric.buildActivity(Podcast31151.class).setup().get();
		host.listsFeed(screen, "Podcast 31151");
		host.until(() -> Podcast31151_PlaylistManager.readStatus(screen) == PlaylistManagerStatus.SAVED);
		host.refreshFetchesFeedAgain(screen, MANAGER);
	}

	@Test
	public void launchedToPlayAnEpisodeItPlaysItOnceTheFeedIsListed() {
		// The launch extra asks for index 1 to be played. The service must end up on that index,
		// in a playlist that is the same as the manager's current one.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), Podcast31151.class).putExtra("AutoPlayTrack", 1);
		ActivityController<Podcast31151> controller = Robolectric.buildActivity(Podcast31151.class, launch).setup();
		AudioService service = host.service(AudioService.class);
		host.until(service::isPlaying);
		assertEquals(1, service.currentIndex);
		assertTrue(service.getPlaylist().isSamePlaylist(Podcast31151_PlaylistManager.getCurrentPlaylist()));

		// stopped, then turned: the screen does not play it again
		host.contextItem(controller.get(), 1, R.string.audio_context_menu_stop);
		host.until(() -> service.getState() == AudioService.State.Stopped);
		// A recreate, as on a rotation, carries the same launch intent. The service staying
		// Stopped shows the play request is not acted on a second time.
		controller.recreate();
		host.row(controller.get(), 1);
		host.play(500);
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void anEpisodeStreamsPausesSeeksStopsAndInDownloadModeDownloadsThenPlaysTheCopy() {
		Podcast31151 list = Robolectric.buildActivity(Podcast31151.class).setup().get();
		host.row(list, 1).performClick();
		// Clicking row 1 starts an episode screen, and the intent it started is used to build that
		// screen.
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<Podcast31151_Episode> controller = Robolectric.buildActivity(Podcast31151_Episode.class, intent).setup();
		Podcast31151_Episode episode = controller.get();
		assertEquals("Episode 2", AppHost.text(episode, R.id.title_text));
		assertEquals("2 of 3", AppHost.text(episode, R.id.track_text));

		AudioService service = host.service(AudioService.class);
		SeekBar seekBar = host.streamAndPause(episode);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.until(() -> service.getPosition() == 1500);
		assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0));
		host.until(() -> service.getState() == AudioService.State.Stopped);
		// another podcast's episode paused on the service
		Podcast31150 other = Robolectric.buildActivity(Podcast31150.class).setup().get();
		host.contextItem(other, 0, R.string.audio_context_menu_stream);
		host.until(service::isPlaying);
		host.play(500);
		host.contextItem(other, 0, R.string.audio_context_menu_pause);
		host.until(service::isPaused);

		// the play mode is read on each start
		PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		controller.pause().stop().start().resume();
		host.until(() -> episode.findViewById(R.id.seekbar) != null);
		// Index 1 is Episode 2, hence episode URL 2.
		host.downloadThenPlayLocalCopy(episode, PodcastHost.episodeUrl(31151, 2));

		// another podcast moving on to its next episode leaves the screen on its own
		host.contextItem(other, 1, R.string.audio_context_menu_stream);
		host.until(() -> service.currentIndex == 2);
		assertEquals("Episode 2", AppHost.text(episode, R.id.title_text));
	}

	@Test
	public void theListsContextAndOptionsMenusDoWhatTheySay() {
		Podcast31151 screen = Robolectric.buildActivity(Podcast31151.class).setup().get();
		AudioService service = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		host.contextItem(screen, 0, R.string.audio_context_menu_stream);
		host.until(service::isPlaying);
		host.play(500);
		host.contextItem(screen, 0, R.string.audio_context_menu_pause);
		host.until(service::isPaused);
		host.contextItem(screen, 0, R.string.audio_context_menu_rewind);
		host.until(() -> service.getPosition() == 0);

		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// From the list, going to the current track starts the episode screen at the paused index
		// 0.
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast31151_Episode.class.getName(), episode.getComponent().getClassName());
		// The default of -1 makes a missing TRACK_INDEX extra fail the check.
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
		host.contextItem(screen, 0, R.string.audio_context_menu_stop);
		host.until(() -> service.getState() == AudioService.State.Stopped);

		String uri = ((AudioItem) ((PodcastListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri;
		cache.downloadFile(uri, false);
		host.until(() -> cache.isItemReady(uri));
		// The path is read while the item is cached, so the delete can be checked by the file's
		// absence.
		String path = cache.getItemPath(uri);
		host.contextItem(screen, 1, R.string.audio_context_menu_delete);
		host.until(() -> !new File(path).exists() && !cache.isItemReady(uri));

		host.repeatModesAndPreferences(screen);
	}
}

/*
 * Walks the Podcast31149 list screen, its episode screen and the audio service through the actions
 * a user would take. Each test builds a fresh AppHost, drives the screens through menus, context
 * items and seek bar callbacks, and passes the effect it expects to host.until as a condition.
 * Episode indices follow the feed's newest-first order: index i is Episode 3 - i.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import com.selbenix.mp3.stubs.PodcastHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Podcast31149 screens' jobs as a user reaches them from the app's start, with AppHost playing
 * Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31149Test {
	/**
	 * The prefix of this family's manager action strings; host.started holds the full action
	 * strings, which the test compares against this prefix plus a name.
	 */
	private static final String MANAGER = "com.selbenix.mp3.Podcast31149.PlaylistManager.action.";
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// A new AppHost for every test.
		host = new AppHost();
	}

	@Test
	public void listsItsFeedRefreshesItAndLoadsTheSavedPlaylistOnTheNextStart() {
		ActivityController<Podcast31149> first = Robolectric.buildActivity(Podcast31149.class).setup();
		host.listsFeed(first.get(), "Podcast 31149");
		// Opening the list starts an EXPAND on the manager.
		assertTrue(host.started.contains(MANAGER + "EXPAND"));
		host.until(() -> Podcast31149_PlaylistManager.readStatus(first.get()) == PlaylistManagerStatus.SAVED);

		PodcastListAdapter adapter = (PodcastListAdapter) ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter();
		// The first listed item is kept so that a refreshed list can be recognised by a different
		// object at position 0.
		Object listed = adapter.getItem(0);
		// Cleared so that the EXPAND checked below is the one the refresh started.
		host.started.clear();
		assertTrue(((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
		host.until(() -> adapter.getItem(0) != listed && Podcast31149_PlaylistManager.readStatus(first.get()) == PlaylistManagerStatus.SAVED);
		assertEquals(MANAGER + "EXPAND", host.started.get(0));
		assertEquals(3, adapter.getItemCount());
		// The screen is destroyed first, so the next step checks a new start that loads the saved
		// playlist.
		first.pause().stop().destroy();

		host.loadsSavedPlaylist(Podcast31149.class, MANAGER);
	}

	@Test
	public void anEpisodeOpensOnATapAndPlaysPausesSeeksRewindsAndStops() {
		// Index 1 is Episode 2, the second of three.
		Podcast31149_Episode episode = host.openEpisode(Podcast31149.class, Podcast31149_Episode.class, 1);
		assertEquals("Episode 2", AppHost.text(episode, R.id.title_text));
		assertEquals("2 of 3", AppHost.text(episode, R.id.track_text));
		assertTrue(AppHost.text(episode, R.id.date_text).contains("2025"));
		assertEquals("Episode 2 of podcast 31149: two seconds of a 440 Hz tone.", AppHost.text(episode, R.id.description_text));

		AudioService service = host.service(AudioService.class);
		SeekBar seekBar = host.streamAndPause(episode);
		// A seek made by the user to 1500 ms, which the service must reach.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.until(() -> service.getPosition() == 1500);

		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.rewind, 0);
		host.until(() -> service.getPosition() == 0);
		menu.performIdentifierAction(R.id.stop, 0);
		host.until(() -> service.getState() == AudioService.State.Stopped);
		menu.performIdentifierAction(R.id.preferences, 0);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

		// Index 2 is Episode 1. Going to the current track brings back Episode 2, the episode the
		// service holds.
		Podcast31149_Episode other = host.openEpisode(Podcast31149.class, Podcast31149_Episode.class, 2);
		assertEquals("Episode 1", AppHost.text(other, R.id.title_text));
		((Toolbar) other.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("Episode 2", AppHost.text(other, R.id.title_text));

		// another podcast moving on to its next episode leaves the screen on its own
		host.contextItem(Robolectric.buildActivity(Podcast31150.class).setup().get(), 1, R.string.audio_context_menu_stream);
		host.until(() -> service.currentIndex == 2);
		assertEquals("Episode 2", AppHost.text(other, R.id.title_text));
	}

	@Test
	public void inDownloadModePlayDownloadsThenPlaysTheLocalCopy() {
		// The download play mode is stored before the episode opens. Index 0 is Episode 3, hence
		// episode URL 3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		Podcast31149_Episode episode = host.openEpisode(Podcast31149.class, Podcast31149_Episode.class, 0);
		host.downloadThenPlayLocalCopy(episode, PodcastHost.episodeUrl(31149, 3));
	}
}

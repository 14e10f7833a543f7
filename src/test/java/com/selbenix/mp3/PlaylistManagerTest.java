/*
 * Drives the playlist manager services of three podcast families through the intents the list
 * screens send. Each test first calls record for its family, which registers a local broadcast
 * receiver and a preference listener. It then builds intents with intent or expand and calls
 * onHandleIntent directly, so everything runs to the end before it returns. sent then drains the
 * broadcasts as "NAME STATUS" strings, and statuses holds each value the manager stored, in the
 * order it stored them. Each manager class's current playlist is static, so each test sets it, or
 * reads it, through that class.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.selbenix.mp3.stubs.PodcastHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist managers' jobs, driven by the intents the list screens send, with the podcast host
 * stand-in serving the feeds. Intents are handled on the test thread (as the worker would), so the
 * stored statuses can be followed one by one; only the cancel runs on the service's worker.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The prefix shared by every extra key: a key is this prefix followed by a name such as
	 * FILENAME or STATUS.
	 */
	private static final String EXTRA = "com.selbenix.mp3.PlaylistManager.extra.";

	private Application app;
	/**
	 * Filled by the receiver that record registers, and emptied by each call to sent.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Every value written under any key of the family's preference file, in the order the writes
	 * happened.
	 */
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Kept in a field so the listener stays reachable, because SharedPreferences keeps only weak
	 * references to its change listeners.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
			(p, key) -> statuses.add(p.getString(key, null));

	@BeforeClass
	public static void startHost() throws Exception {
		// The host is started once for the whole class, and the feed and episode URLs in the
		// assertions come from it.
		PodcastHost.start();
	}

	@Before
	public void setUp() {
		AppHost.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** Records the family's manager broadcasts and each status it stores. */
	private void record(String family) {
		IntentFilter filter = new IntentFilter();
		// An intent matches a filter only if all of its categories are in the filter, so adding
		// the default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// Action names follow the pattern
			// com.selbenix.mp3.<family>.PlaylistManager.broadcast.<NAME>, the same
			// family-qualified pattern the action intents use.
			filter.addAction("com.selbenix.mp3." + family + ".PlaylistManager.broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The manager stores its status in this per-family preference file, so the listener sees
		// every status change.
		app.getSharedPreferences("com.selbenix.mp3." + family + ".PlaylistManager", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(statusListener);
	}

	/** The broadcasts since the last call: each its name after "broadcast." and its STATUS extra. */
	private List<String> sent() {
		// Local broadcasts are delivered through the main looper, so it is idled first; without
		// this, broadcasts just sent would be missing from the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent i : broadcasts) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			// The greedy pattern strips everything up to the last "broadcast.". For example, the
			// ERROR action with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING", and a
			// broadcast with no STATUS becomes its name alone.
			names.add(i.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? " " + status : ""));
		}
		// The list is cleared so that each call reports only the broadcasts sent since the
		// previous call.
		broadcasts.clear();
		return names;
	}

	private static Intent intent(Context context, Class<?> manager, String family, String action, String filename) {
		// This is an explicit intent aimed at the given manager class, and its action is qualified
		// by the family name.
		Intent i = new Intent("com.selbenix.mp3." + family + ".PlaylistManager.action." + action, null, context, manager);
		return i.putExtra(EXTRA + "FILENAME", filename);
	}

	/** The EXPAND intent the list screens send, with the family's four track arrays. */
	static Intent expand(Context context, Class<?> manager, String family) {
		Intent i = intent(context, manager, family, "EXPAND", family + "_playlist.json");
		String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
		for (String[] a : arrays) {
			// Each resource id is looked up by name, for example Podcast31150_track_files, which
			// is why the family name must match the resource prefix exactly.
			int id = context.getResources().getIdentifier(family + "_track_" + a[1], "array", context.getPackageName());
			i.putExtra(EXTRA + a[0] + "_RES_ID", id);
		}
		// Asking for a save after the expansion is why the expand test expects PLAYLIST_SAVED
		// after PLAYLIST_EXPANDED.
		return i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandFetchesTheFeedAndSavesIt() {
		record("Podcast31150");
		assertTrue(Playlist.isAvailable(app, R.array.Podcast31150_track_types, R.array.Podcast31150_track_files));
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Podcast31150/podcast_playlist_2";
		builder.activityClassName = "com.selbenix.mp3.Podcast31150_Episode";
		// The expansion fills in this playlist: its id stays builder.name, as asserted below,
		// while the title comes from the feed.
		Podcast31150_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = expand(app, Podcast31150_PlaylistManager.class, "Podcast31150");
		// The service is created with the intent, but the intent is handled here on the test
		// thread, so the feed has been fetched and saved before the asserts run.
		Robolectric.buildService(Podcast31150_PlaylistManager.class, intent).create().get().onHandleIntent(intent);

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		Playlist playlist = Podcast31150_PlaylistManager.getCurrentPlaylist();
		assertEquals("Podcast31150/podcast_playlist_2", playlist.id);
		assertEquals("Podcast 31150", playlist.title);
		assertEquals(3, playlist.size());
		// The feed lists its newest episode first, so item i is episode 3 - i: item 0 is Episode 3
		// and item 2 is Episode 1.
		for (int i = 0; i < 3; ++i) {
			AudioItem episode = playlist.getItem(i);
			assertEquals("Episode " + (3 - i), episode.title);
			assertEquals(PodcastHost.episodeUrl(31150, 3 - i), episode.uri);
			assertTrue(episode.isRemote() && !episode.isStreamingOnly());
		}
		assertEquals("Mon, 20 Jan 2025 08:00:00 +0000", playlist.getItem(0).date);
		assertEquals("Mon, 06 Jan 2025 08:00:00 +0000", playlist.getItem(2).date);
		// Saving follows expanding within the same intent, so the statuses run through both in
		// turn.
		assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
		assertTrue(new File(app.getFilesDir(), "Podcast31150_playlist.json").isFile());
	}

	@Test
	public void loadGivesTheSavedPlaylistOnlyWhileFresh() throws Exception {
		record("Podcast31149");
		Resources res = app.getResources();
		// The playlist is built straight from the resource arrays, and its index and modes are
		// changed from their defaults before it is written.
		Playlist saved = new Playlist.PlaylistBuilder("Podcast31149/podcast_playlist_1", null).addTracks(
				res.getStringArray(R.array.Podcast31149_track_files), res.getStringArray(R.array.Podcast31149_track_titles),
				res.getStringArray(R.array.Podcast31149_track_descriptions), res.getStringArray(R.array.Podcast31149_track_types)).build();
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		new Playlist.PlaylistFile(saved).write(app, "Podcast31149_playlist.json");
		// The file holds a truncated JSON object, so loading it must fail.
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\": ".getBytes("UTF-8"));
		}
		Podcast31149_PlaylistManager manager = Robolectric.buildService(Podcast31149_PlaylistManager.class).create().get();

		// The file was written moments ago, so it is well within the 60000 ms max age and loads as
		// FRESH.
		manager.onHandleIntent(intent(app, Podcast31149_PlaylistManager.class, "Podcast31149", "LOAD", "Podcast31149_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
		Playlist loaded = Podcast31149_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object that matches the saved one; it is not the saved
		// instance itself.
		assertTrue(loaded != saved && loaded.matches(saved) && loaded.size() == 3);
		assertEquals(PlaylistManagerStatus.FRESH, Podcast31149_PlaylistManager.readStatus(app));

		// After 20 ms the same file is older than the 10 ms max age, so the next load reports
		// STALE.
		Thread.sleep(20);
		manager.onHandleIntent(intent(app, Podcast31149_PlaylistManager.class, "Podcast31149", "LOAD", "Podcast31149_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		manager.onHandleIntent(intent(app, Podcast31149_PlaylistManager.class, "Podcast31149", "LOAD", "missing.json"));
		manager.onHandleIntent(intent(app, Podcast31149_PlaylistManager.class, "Podcast31149", "LOAD", "broken.json"));
		// An empty filename gives an ERROR broadcast with ERROR_LOADING, not PLAYLIST_NOT_LOADED,
		// as the expectation below shows.
		manager.onHandleIntent(intent(app, Podcast31149_PlaylistManager.class, "Podcast31149", "LOAD", ""));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
				"PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), sent());
		// None of the failed loads replaces the current playlist: it is still the very object
		// loaded first.
		assertTrue(loaded == Podcast31149_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		record("Podcast31151");
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Podcast31151/podcast_playlist_3";
		builder.activityClassName = "com.selbenix.mp3.Podcast31151_Episode";
		Playlist playlist = builder.addTracks(app, R.array.Podcast31151_track_files, R.array.Podcast31151_track_titles,
				R.array.Podcast31151_track_descriptions, R.array.Podcast31151_track_types).build();
		Podcast31151_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast31151_PlaylistManager manager = Robolectric.buildService(Podcast31151_PlaylistManager.class).create().get();

		manager.onHandleIntent(intent(app, Podcast31151_PlaylistManager.class, "Podcast31151", "SAVE", "Podcast31151_playlist.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(app, "Podcast31151_playlist.json");
		assertTrue(file.toPlaylist(app).matches(playlist));
		assertEquals("Podcast 31151", file.toPlaylist(app).getItem(0).title);

		// With no current playlist, SAVE broadcasts ERROR_SAVING and no file appears.
		Podcast31151_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent(app, Podcast31151_PlaylistManager.class, "Podcast31151", "SAVE", "other.json"));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), sent());
		assertFalse(new File(app.getFilesDir(), "other.json").exists());
	}

	/**
	 * The 31149 manager with its feed entry at feedUrl: the test's way to a feed the host lacks,
	 * one that is not RSS, or one that doesn't answer.
	 */
	public static class Manager31149 extends Podcast31149_PlaylistManager {
		/**
		 * Volatile because the cancel part of the test has the service read this field on its
		 * worker thread while the test thread writes it.
		 */
		static volatile String feedUrl;

		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			// Wraps the real resources and replaces only the track-files array, with a single
			// entry holding feedUrl; every other array comes from the real resources.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return id == R.array.Podcast31149_track_files ? new String[] {feedUrl} : super.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void aMissingOrNonRssFeedFailsAndCancelEndsAnExpansion() throws Exception {
		record("Podcast31149");
		// This playlist has no title, and it must still have none after the cancelled expansion,
		// as checked further down.
		Podcast31149_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
		Intent expand = expand(app, Manager31149.class, "Podcast31149");
		ServiceController<Manager31149> controller = Robolectric.buildService(Manager31149.class, expand).create();
		// A path the host does not serve fails the expansion, and so does an episode's audio URL,
		// which is not RSS; each sends ERROR with ERROR_EXPANDING.
		Manager31149.feedUrl = PodcastHost.BASE_URL + "podcasts/31149/missing.xml";
		controller.get().onHandleIntent(expand);
		Manager31149.feedUrl = PodcastHost.episodeUrl(31149, 1);
		controller.get().onHandleIntent(expand);
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), sent());

		// a host that takes the request and doesn't answer until the test ends
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch end = new CountDownLatch(1);
		// Port 0 lets the system pick a free port. The handler signals that it was asked, then
		// holds the exchange open for up to 20 s, so the fetch hangs.
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		silent.createContext("/", exchange -> {
			asked.countDown();
			try {
				end.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		silent.start();
		try {
			Manager31149.feedUrl = "http://127.0.0.1:" + silent.getAddress().getPort() + "/feed.xml";
			// This call goes through the service's own worker, unlike the direct calls above, so
			// the test thread stays free to send the cancel.
			controller.startCommand(0, 1);
			// Waiting until the request reaches the server makes sure the cancel arrives in the
			// middle of the fetch.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			controller.withIntent(new Intent("com.selbenix.mp3.Podcast31149.PlaylistManager.action.CANCEL", null, app,
					Manager31149.class)).startCommand(0, 2);
			// The result broadcast comes from the worker thread, so the main looper is polled for
			// up to 10 s until something arrives.
			long deadline = System.currentTimeMillis() + 10000;
			while (broadcasts.isEmpty() && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
			assertNull(Podcast31149_PlaylistManager.getCurrentPlaylist().title);
		} finally {
			// Done in finally so that a failed assertion still releases the blocked handler before
			// the server is stopped.
			end.countDown();
			silent.stop(0);
		}

		// an expansion taken after a cancel ends there, as cancelled
		ServiceController<Manager31149> cancelled = Robolectric.buildService(Manager31149.class).create();
		cancelled.withIntent(new Intent("com.selbenix.mp3.Podcast31149.PlaylistManager.action.CANCEL", null, app,
				Manager31149.class)).startCommand(0, 1);
		cancelled.get().onHandleIntent(expand);
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Podcast31149_PlaylistManager.readStatus(app));
	}
}

/*
 * Checks the download cache service under Robolectric against the stub podcast host by sending it
 * action intents and waiting for its local broadcasts. Each test binds one AudioCacheService,
 * switches it to a cache file, then drives downloads, deletes, saves and merges. Three pieces of
 * state tie the helpers together. running maps a service class to its one controller, so both
 * bound calls and started intents reach the same instance. received collects every cache
 * broadcast, and await removes the one it matches. until is the only pump: it runs queued service
 * starts and idles the main looper between polls, so every wait goes through it.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.selbenix.mp3.stubs.PodcastHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The download cache's jobs, through AudioCacheService as the screens reach it, against the
 * podcast host stand-in. Services the code starts are run as Android would: one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * CACHE is joined with "action." or "broadcast." and a name to form intent actions; EXTRA
	 * prefixes every extra key.
	 */
	private static final String CACHE = "com.selbenix.mp3.AudioCache.";
	private static final String EXTRA = "com.selbenix.mp3.extra.";
	/**
	 * MAIN_CACHE and SCREEN_CACHE are app file names; no test creates them beforehand, so the
	 * first switch to either one fails to load.
	 */
	private static final String MAIN_CACHE = "audio_cache.dat";
	private static final String SCREEN_CACHE = "Podcast31150_cache.dat";
	/**
	 * URLs of episodes 1 and 2 of podcast 31150 as served by the stub host.
	 */
	private static final String EP1 = PodcastHost.episodeUrl(31150, 1);
	private static final String EP2 = PodcastHost.episodeUrl(31150, 2);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name; bind() overwrites the entry and run() reuses it, so there is
	 * never more than one instance per class.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Every recorded broadcast in arrival order; await removes what it matches, while statuses
	 * only reads.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Incremented before each onStartCommand, so start ids begin at 1 and never repeat within a
	 * test.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		PodcastHost.start();
		// Code that checks the external storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost.newProcess();
		IntentFilter filter = new IntentFilter();
		// Only these nine broadcast names reach received; awaiting any other action would run
		// until the ten-second timeout.
		for (String b : new String[] {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(CACHE + "broadcast." + b);
		}
		// Broadcasts that carry the default category match only if the filter lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Ends any service still held so that no instance carries over into the next test.
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	@Test
	public void downloadsAnEpisodeWithProgressInTheForeground() throws Exception {
		AudioCacheService service = connect(MAIN_CACHE);
		// Captures the download notification at each PROGRESS broadcast, so the last entry shows
		// the final progress.
		List<Notification> shown = new ArrayList<>();
		IntentFilter progress = new IntentFilter("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, progress);

		// Right after the start the service is already in the foreground under the download
		// notification id.
		start(CACHE + "action.DOWNLOAD", EP1);
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		Intent done = await(is(CACHE + "broadcast.DOWNLOADED", EP1));
		String path = done.getStringExtra(EXTRA + "TO_PATH");
		// The cached file must match the stub's episode file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/podcasts/31150/episode1.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
		// STATUS_CHANGE broadcasts are never awaited here, so they are still in received in their
		// original order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(EP1).toString());
		assertTrue(service.isItemReady(EP1));
		Notification last = shown.get(shown.size() - 1);
		// Maximum and progress are equal, so the final notification showed the download as
		// complete; after that the foreground ends and the notification is cancelled.
		assertEquals(8044, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(8044, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// Asked again, it answers from the cache, fetches nothing and stays out of the foreground.
		start(CACHE + "action.DOWNLOAD", EP1);
		assertEquals(path, await(is(CACHE + "broadcast.ALREADY_IN_CACHE", EP1)).getStringExtra(EXTRA + "TO_PATH"));
		// No service start was queued by the repeat request.
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelsADownloadInProgress() throws Exception {
		// Port 0 picks a free port. The handler announces 1 << 20 = 1048576 bytes but writes only
		// 500 × 256 = 128000, spread over about 500 × 20 ms = 10 s, so the download is still
		// running when it is cancelled.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 1 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int k = 0; k < 500; k++) {
					out.write(new byte[256]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		slow.start();
		try {
			String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/long.mp3";
			AudioCacheService service = connect(MAIN_CACHE);
			// Called directly rather than through an intent; it returns true once the download is
			// accepted.
			assertTrue(service.downloadFile(uri, false));
			await(is(CACHE + "broadcast.DOWNLOADING", uri));
			service.cancelDownload(uri);
			// Other status changes for the URI are skipped and stay in received; only the
			// CANCELLED one is taken.
			await(is(CACHE + "broadcast.STATUS_CHANGE", uri).and(i -> "CANCELLED".equals(i.getStringExtra(EXTRA + "STATUS"))));
			assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(uri));
			assertFalse(service.isItemReady(uri));
			// Neither the final file nor its ".part" companion may remain.
			String path = service.getItemPath(uri);
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void failedDownloadsReportAnErrorMessage() throws Exception {
		AudioCacheService service = connect(MAIN_CACHE);
		// The host has no episode9, which gives a 404, and index.html is served as text/html; the
		// error messages name each cause.
		String missing = PodcastHost.BASE_URL + "podcasts/31150/episode9.wav";
		String page = PodcastHost.BASE_URL + "index.html";
		start(CACHE + "action.DOWNLOAD", missing);
		assertTrue(await(is(CACHE + "broadcast.ERROR", missing)).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
		start(CACHE + "action.DOWNLOAD", page);
		assertTrue(await(is(CACHE + "broadcast.ERROR", page)).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		for (String uri : new String[] {missing, page}) {
			assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
			assertFalse(service.isItemReady(uri));
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void deletesADownloadedEpisode() {
		AudioCacheService service = connect(MAIN_CACHE);
		start(CACHE + "action.DOWNLOAD", EP1);
		String path = await(is(CACHE + "broadcast.DOWNLOADED", EP1)).getStringExtra(EXTRA + "TO_PATH");
		start(CACHE + "action.DELETE", EP1);
		assertEquals(path, await(is(CACHE + "broadcast.DELETED", EP1)).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemReady(EP1));

		// a delete still running when the service ends goes through
		start(CACHE + "action.DOWNLOAD", EP2);
		String path2 = await(is(CACHE + "broadcast.DOWNLOADED", EP2)).getStringExtra(EXTRA + "TO_PATH");
		start(CACHE + "action.DELETE", EP2);
		// The controller is destroyed and dropped from running while the delete is still pending;
		// the DELETED broadcast must come anyway.
		running.remove(AudioCacheService.class.getName()).destroy();
		assertEquals(path2, await(is(CACHE + "broadcast.DELETED", EP2)).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path2).exists());
	}

	@Test
	public void aResumePositionSetOnItsOwnIsSavedWhenAScreenLeaves() throws Exception {
		AudioCacheService service = connect(MAIN_CACHE);
		// The value set here is read back from the saved file once SAVED arrives.
		service.setItemPriority(EP1, 1234);
		AudioCacheService.requestSave(app, service);
		await(is(CACHE + "broadcast.SAVED"));
		assertEquals(1234, AudioCacheLoader.read(app, MAIN_CACHE).getPriority(EP1));
	}

	@Test
	public void cacheOutlivesTheServiceAndTakesInAScreensCache() {
		// The first SAVED follows the EP2 download into the screen cache. Switching then saves
		// again and, because the main file does not exist yet, reports ERROR. EP1 is then recorded
		// in MAIN_CACHE, as the FILENAME extra confirms.
		AudioCacheService first = connect(SCREEN_CACHE);
		first.downloadFile(EP2, false);
		await(is(CACHE + "broadcast.DOWNLOADED", EP2));
		await(is(CACHE + "broadcast.SAVED"));
		first.switchCache(MAIN_CACHE);
		await(is(CACHE + "broadcast.SAVED"));
		await(is(CACHE + "broadcast.ERROR"));
		first.downloadFile(EP1, false);
		await(is(CACHE + "broadcast.DOWNLOADED", EP1));
		assertEquals(MAIN_CACHE, await(is(CACHE + "broadcast.SAVED")).getStringExtra(EXTRA + "FILENAME"));
		// A new process: no service and nothing in memory.
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		shadowOf(app).clearStartedServices();
		// Passing null clears the in-memory maps, so the second instance has to read both files.
		AudioCacheService.registerCacheMap(MAIN_CACHE, null);
		AudioCacheService.registerCacheMap(SCREEN_CACHE, null);

		// bind, not connect: the main file now exists, so the switch answers LOADED instead of
		// ERROR.
		AudioCacheService second = bind();
		second.switchCache(MAIN_CACHE);
		await(is(CACHE + "broadcast.LOADED"));
		assertTrue(second.isItemReady(EP1));
		// EP2 is only in the screen file until loadAndMerge brings it in.
		assertFalse(second.isItemReady(EP2));
		second.loadAndMerge(SCREEN_CACHE);
		assertEquals(SCREEN_CACHE, await(is(CACHE + "broadcast.LOADED")).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(second.isItemReady(EP1));
		assertTrue(second.isItemReady(EP2));
		File screenFile = app.getFileStreamPath(SCREEN_CACHE);
		// After the merge the screen file is deleted; a second loadAndMerge on the missing file
		// queues no service start.
		until(() -> !screenFile.exists());
		second.loadAndMerge(SCREEN_CACHE);
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadEndingAfterACacheSwitchIsRecordedInItsOwnCacheFile() throws Exception {
		AudioCacheService service = connect(SCREEN_CACHE);
		service.downloadFile(EP2, false);
		// The switch happens before EP2 finishes, so the result goes to the screen cache's
		// registered map and file rather than the current main cache.
		service.switchCache(MAIN_CACHE);
		await(is(CACHE + "broadcast.DOWNLOADED", EP2));
		assertFalse(service.isItemReady(EP2));
		assertTrue(AudioCacheService.getCacheMap(SCREEN_CACHE).isReady(EP2));
		assertTrue(AudioCacheLoader.read(app, SCREEN_CACHE).isReady(EP2));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadAndPlaySendsTheAutoplayIntentOnceTheFileIsIn() {
		connect(MAIN_CACHE);
		String play = "com.selbenix.mp3.test.PLAY";
		Intent download = new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra(EXTRA + "FROM_URI", EP1);
		download.putExtra(EXTRA + "AUTOPLAY", true);
		// Sent as a global broadcast through a PendingIntent, so the receiver is registered on the
		// app, not on LocalBroadcastManager.
		download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent(play), PendingIntent.FLAG_IMMUTABLE));
		List<Intent> played = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter(play));
		run(download);
		// Nothing plays before the file is in; after DOWNLOADED, idling the main looper delivers
		// exactly one autoplay broadcast.
		assertTrue(played.isEmpty());
		await(is(CACHE + "broadcast.DOWNLOADED", EP1));
		ShadowLooper.idleMainLooper();
		assertEquals(1, played.size());
	}

	/**
	 * Binds AudioCacheService as the screens do and switches it to cacheFile, which does not exist
	 * yet: the load answers with an error.
	 */
	private AudioCacheService connect(String cacheFile) {
		AudioCacheService service = bind();
		service.switchCache(cacheFile);
		// Awaiting the ERROR from the failed load also removes it, so it cannot satisfy a later
		// wait.
		assertEquals("", await(is(CACHE + "broadcast.ERROR")).getStringExtra(EXTRA + "FILE"));
		return service;
	}

	private AudioCacheService bind() {
		// Only created, never started; putting it in running lets intents that the service starts
		// reach this same instance.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		return (AudioCacheService) binder.service.get();
	}

	private void start(String action, String fromUri) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		run(intent);
	}

	/**
	 * Hands the intent to the running instance of its service, creating that first if needed.
	 */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) {
		// The instance is built on the first intent of its class with create() only, then every
		// intent goes through onStartCommand with flags 0.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Waits until a received broadcast matches, then takes it from the list and returns it.
	 */
	private Intent await(Predicate<Intent> match) {
		// The array lets the lambda hand back the match. Returning right after remove keeps the
		// for-each from iterating a changed list.
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent intent : received) {
				if (match.test(intent)) {
					received.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Runs started services and delivers broadcasts until done, for at most ten seconds.
	 */
	private void until(BooleanSupplier done) {
		// Deadline of 10000 ms from now.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Running a start may queue further starts, so the loop drains the queue until it is
			// empty.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				run(started);
			}
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			// Downloads run off the test thread, so the loop polls every 10 ms and fails with
			// "timed out" once the deadline passes.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Predicate<Intent> is(String action) {
		return intent -> action.equals(intent.getAction());
	}

	private static Predicate<Intent> is(String action, String fromUri) {
		// Matches on either extra: download broadcasts carry FROM_URI, and some others name their
		// subject in FILE.
		return is(action).and(intent -> fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
				|| fromUri.equals(intent.getStringExtra(EXTRA + "FILE")));
	}

	/**
	 * The statuses STATUS_CHANGE has reported for the URI so far, in order.
	 */
	private List<String> statuses(String fromUri) {
		// The list is rebuilt on each call and nothing is removed, so repeated calls return the
		// same history.
		List<String> list = new ArrayList<>();
		for (Intent intent : received) {
			if (is(CACHE + "broadcast.STATUS_CHANGE", fromUri).test(intent)) {
				list.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return list;
	}
}

package com.selbenix.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The list screen of the first podcast family and the app's start: lists the episodes of its feed,
 * as the playlist manager loads (a saved playlist younger than 24 h) or expands it, with each
 * episode's cache status; refresh fetches the feed again, and a tap opens the episode screen.
 */
public class Podcast31149 extends AndromoActivity implements PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextMenuListener {

	private static final String PLAYLIST_FILENAME = "Podcast31149_playlist.json";

	private Playlist playlist;
	private PodcastListAdapter adapter;
	private LocalBroadcastManager localBroadcastManager;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selbenix.mp3.Podcast31149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist young enough: fetch the feed
				startPlaylistExpansion();
			} else if (action.startsWith(Podcast31149_PlaylistManager.getActionPrefix())) {
				// LOADED or EXPANDED: the manager holds the new playlist
				playlist = Podcast31149_PlaylistManager.getCurrentPlaylist();
				adapter.setPlaylist(playlist);
			} else {
				// the cache loaded or an episode's cache status changed
				adapter.notifyDataSetChanged();
			}
		}
	};

	private AudioCacheService audioCacheService;
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast31149_cache.dat");
			adapter.setCacheSource(audioCacheService);
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			audioCacheService = null;
			adapter.setCacheSource(null);
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast31149_activity_title); }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast31149_activity_title);

		adapter = new PodcastListAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast31149);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("com.selbenix.mp3.Podcast31149.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.selbenix.mp3.Podcast31149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.selbenix.mp3.Podcast31149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
		filter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
		localBroadcastManager.registerReceiver(receiver, filter);

		// don't reuse an expanded playlist that's more than 24 hours old
		Intent intent = new Intent("com.selbenix.mp3.Podcast31149.PlaylistManager.action.LOAD", null, this, Podcast31149_PlaylistManager.class);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// started as well as bound, so downloads go on after this screen unbinds
		Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(intent);
		bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		adapter.setCacheSource(null);
		AudioCacheService.requestSave(this, audioCacheService);
		unbindService(cacheServiceConnection);
		audioCacheService = null;
	}

	@Override
	public void onDestroy() {
		localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.options_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) return super.onOptionsItemSelected(item);
		startPlaylistExpansion();
		return true;
	}

	private void startPlaylistExpansion() {
		// the manager fetches the feed into the playlist set here and saves it
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Podcast31149/podcast_playlist_1";
		builder.activityClassName = "com.selbenix.mp3.Podcast31149_Episode";
		Podcast31149_PlaylistManager.setCurrentPlaylist(builder.build());

		Intent intent = new Intent("com.selbenix.mp3.Podcast31149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31149_PlaylistManager.class);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31149_track_files);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31149_track_titles);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31149_track_descriptions);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31149_track_types);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selbenix.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast31149_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// the episode screen reads its playlist from the manager
		Podcast31149_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.launchAfterAd(this, new DeferredActivityLaunch(this, intent));
	}

	/**
	 * The list offers no actions on a long press; the episode screen has them.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	}

	/**
	 * A PendingIntent that plays the track from this screen's playlist, loading the saved playlist
	 * into the audio service first if it holds another; each caller passes a request code not in use.
	 */
	static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText, int pendingIntentRequestCode) {
		Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast31149_PlaylistManager.getActionPrefix());
		if (nowPlayingText != null && !nowPlayingText.isEmpty()) intent.putExtra("com.selbenix.mp3.extra.TITLE", nowPlayingText);
		Intent loadPlaylistIntent = Podcast31149_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.selbenix.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
		return PendingIntent.getService(context, pendingIntentRequestCode, intent, 0);
	}
}

/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services: an audio player and an audio cache. The shared state is the
 * shown track index, the playlist and the two service references. onStart loads the playlist,
 * shows the track, binds both services and registers three local broadcast receivers, and onStop
 * saves the cache and undoes all of that. User actions from the play and pause buttons, the
 * options menu and the context menu reach a service by a direct call when it is bound, or by a
 * start intent when it is not. Broadcasts and the service connection callbacks feed state back
 * into showTrack, the seek bar, the status line and which menu items are visible.
 */
package com.selbenix.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen with a toolbar. Its controls layout is inflated into a stub at creation, and it
 * stays in step with the audio and cache services for as long as it is started.
 */
public class Podcast31150_Episode extends AndromoActivity {

	/**
	 * Stays -1 until onCreate looks it up from the class-name string through AppUtils. After that
	 * it is only read when showTrack builds its label string.
	 */
	int activityIndex = -1;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static switch for the download entries. onPrepareOptionsMenu hides Download, Cancel and
	 * Delete while it is false, and onCreateContextMenu leaves out the two download entries.
	 */
	private static boolean downloadsEnabled = false;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Playlist index of the episode on screen, with -1 meaning none. showTrack sets it only after
     * the index resolves to an item, and onCreate restores it from the "Track" key that
     * onSaveInstanceState writes.
     */
    private int trackIndex = -1;
    /**
     * Playlist the shown track belongs to. It comes from the playlist manager, or it is swapped
     * for the audio service's own instance when the two match, so that current-index checks read
     * the service's copy.
     */
    private Playlist playlist;
    private boolean shareEnabled = false;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. audioService can
     * be null even while the bind is still pending.
     */
    private boolean audioServiceBound;
    private AudioService audioService;
    /**
     * Set before bindService is called, so a second onStart cannot bind again before the first
     * connection arrives. onStop unbinds when either this flag or the bound flag is set.
     */
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Same pairing as the audio flags: the request flag stops a repeat bind, and either flag makes
     * onStop unbind the cache connection.
     */
    private boolean cacheBindRequested;
    /**
     * Mode used by the play button and the Play context entry. onStart overwrites the STREAM
     * default with the user's preference each time.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the time-label blink. blinkerAction shows the label when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Tint for the controls and text labels until applyAccentColor replaces it with a theme
     * contrast colour or a toolbar swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
     * listener between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the material navigation mode.
        return Podcast31150_Episode.parentChecker.isReachable(this, NAVIGATION_MATERIAL);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31150_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31150_activity_title);

        // The controls live in a separate layout. With NO_ID as the inflated id, ViewStub leaves
        // the inflated root with its own id. If inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.episode_controls);
            layoutStub.setInflatedId(View.NO_ID);
            if (layoutStub.inflate() == null) layoutStub.setVisibility(View.GONE);
        }

        // These lookups come after the stub has been inflated, so views from the controls layout
        // can be found. The null checks keep any reference that is already set.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons row opens the context menu that
            // onCreateContextMenu builds.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The activity index is resolved once per instance. showTrack later uses it to read the
        // activity label.
        if (activityIndex == -1) {
            activityIndex = AppUtils.getActivityIndex(this, "com.selbenix.mp3.Podcast31150");
        }

        // A restored index is only shown here when a playlist is already held. Otherwise
        // trackIndex just stays set, and onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // With a playlist held but no track yet, the TRACK_INDEX extra chooses the episode.
        // showTrack ignores -1 and any other index that has no item.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31150_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        ActivityTracker.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyAccentColor that there is no swatch yet, so it derives the colour from the
        // toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Picks the accent and tints the controls with it. -1 means no swatch: the toolbar_theme
     * attribute is resolved and its colour turned into a contrast colour. If the attribute
     * resolves to 0, accentColor keeps its current value. SRC_IN keeps each icon's shape but
     * replaces its colour with the accent. Each view is looked up by id and skipped when it is
     * absent.
     */
    private void applyAccentColor(final int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            final int attrToolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0)
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attrToolbarTheme));
        } else {
            accentColor = swatchBodyTextColor;
        }

        final ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) buttonPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) buttonPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView textViewTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (textViewTimeCurrent != null) textViewTimeCurrent.setTextColor(accentColor);
        final TextView textViewStatus = (TextView) findViewById(R.id.status_text);
        if (textViewStatus != null) textViewStatus.setTextColor(accentColor);
        final TextView textViewTimeTotal = (TextView) findViewById(R.id.time_total);
        if (textViewTimeTotal != null) textViewTimeTotal.setTextColor(accentColor);
        final TextView textViewTrack = (TextView) findViewById(R.id.track_text);
        if (textViewTrack != null) textViewTrack.setTextColor(accentColor);
        final TextView textViewDate = (TextView) findViewById(R.id.date_text);
        if (textViewDate != null) textViewDate.setTextColor(accentColor);
    }

	/**
	 * Called with toolbar palette colours; -1 for swatchRgb means there is no background colour.
	 * The controls block and the episode header take the swatch as background. The body text
	 * colour goes to applyAccentColor, which falls back to the theme contrast colour when it too
	 * is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int swatchBodyTextColor) {
		if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
			final LinearLayout blockMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (blockMusicControls != null) blockMusicControls.setBackgroundColor(toolbarColor);
            final LinearLayout blockEpisodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (blockEpisodeHeader != null) blockEpisodeHeader.setBackgroundColor(toolbarColor);
		}
        applyAccentColor(swatchBodyTextColor);
	}

	/**
	 * Order matters here. The playlist and track are shown first, then the play mode is read, then
	 * both services are bound. The receivers are registered last, and updateSeekBar refreshes the
	 * bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
        // The playlist manager supplies the playlist only when none is held, so a playlist adopted
        // from the audio service during an earlier start is kept.
        if (playlist == null) {
            playlist = Podcast31150_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A stored index, from showTrack or the saved state, wins over the launch intent. The
            // intent extra is used only while no track has been shown.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) showTrack(newTrackIndex);
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action with PLAYER_TYPE 2, the same player type that
        // startPlayback and the connection callback write into the service.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.selbenix.mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises the bind's priority. If it is still bound, the cache files are
        // reloaded directly instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Switches to the shared cache file, then merges this podcast's own cache file into
            // it. cacheConnection runs the same pair when the bind completes.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast31150_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one of each.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selbenix.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selbenix.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selbenix.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selbenix.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // On a fresh start audioService is usually still null, so this call only re-finds the seek
        // bar. The full refresh happens in onServiceConnected.
        updateSeekBar();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Runs when the existing instance is brought back with a new intent. setIntent makes later
     * getIntent calls in onStart see the new extras. The playlist is replaced only if the manager
     * has one, and only a valid TRACK_INDEX changes the shown episode.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist newPlaylist = Podcast31150_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) showTrack(newTrackIndex);
        }
    }

    @Override
    public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();

        // The save is requested before the unbinds below, while cacheService still holds the bound
        // reference.
        AudioCacheService.requestSave(this, cacheService);

        // A connection is unbound whether it is connected or still pending. The flags and the
        // reference are cleared so the next onStart binds afresh.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // The receivers are removed while the screen is hidden, so broadcasts cannot update views
        // that are not showing.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar also ends the one-second progress loop: progressUpdater returns early
        // when the field is null and does not post itself again. The next start looks both views
        // up again.
        statusText = null;
        seekBar = null;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reloads the content ad into the same layout that onCreate filled, once the base class
	 * signals that its delayed load may proceed.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		ActivityTracker.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Writes the shown index under "Track". onCreate reads it back, and -1 means no track was
	 * shown.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * References to the goto, download, cancel and delete items are kept so onPrepareOptionsMenu,
	 * updateGotoTrackItem and updateDownloadMenuItems can toggle their visibility later. Share is
	 * pinned to the action bar when shareEnabled is set and removed from the menu otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class's three-argument overload finishes the menu setup with the same inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

       	// Goto appears only when the service holds this playlist, the playlist has a current
       	// index, and that index is not the one shown. For example, with the service on index 3 and
       	// this screen on 1 it shows; on 3 it hides.
       	if (gotoTrackItem != null) {
		if (playlist != null && audioService != null) {
			final boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
			final int currentTrack = playlist.getCurrentIndex();
			gotoTrackItem.setVisible(playlistMatch != false && currentTrack != -1 && currentTrack != trackIndex);
        	} else gotoTrackItem.setVisible(false);
        	}
        	
        	// Download items can appear only with downloads enabled, a bound cache service and a
        	// playlist. In every other case all three are hidden.
        	if (downloadsEnabled == true && cacheService != null && playlist != null) {
                        final String sourceUri = getCurrentItemPath();
                        final AudioItem currentItem = playlist.getItem(trackIndex);
			// An episode is downloadable when it is remote and its file is not yet ready in the
			// cache. Download then also needs canDownload, and Cancel needs a QUEUED or
			// DOWNLOADING status.
			final boolean audioDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.isItemReady(sourceUri);
                   	if (downloadItem != null) {
                        	downloadItem.setVisible(audioDownloadable != false && canDownload(sourceUri));
                   	}
                   	if (cancelDownloadItem != null) {
                        	cancelDownloadItem.setVisible(audioDownloadable != false && isQueuedOrDownloading(sourceUri));
                   	}
                   	if (deleteItem != null) {
                        	// Delete shows for remote episodes whose cached file is ready, whether
                        	// or not Download is offered.
                        	deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isItemReady(getCurrentItemPath()));
                   	}
           	} else {
                   	if (downloadItem != null) {
                        	downloadItem.setVisible(false);
                   	}
                   	if (cancelDownloadItem != null) {
                        	cancelDownloadItem.setVisible(false);
                   	}
                   	if (deleteItem != null) {
                        	deleteItem.setVisible(false);
                   	}
           	}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Jumps to the playlist's own current index. If there is none, or no playlist, a toast
			// explains and the screen stays on its track.
			case R.id.goto_current_track:
				if (playlist != null) {
					final int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// Rewind acts only when the service holds this playlist. The cache's per-item priority
			// value, which this class treats as the saved position in milliseconds, is reset to 0
			// along with the service position.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setItemPriority(currentItem.uri, 0);
						}
					}
					// The bar and time label are reset only when the service's track is the one on
					// screen, since otherwise they show the saved position of a different episode.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Stop is sent as a STOP action through startService, which reaches the service
			// whether or not it is bound.
			case R.id.stop:
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("com.selbenix.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Builds "Title (Artist, Album, Date) uri", leaving out empty parts. For example, with
			// an artist, no album and a parseable date it gives "Title (Artist, formatted date)
			// uri". A date that DateParser cannot parse adds nothing.
			case R.id.share:
				// Without a playlist the screen title is shared. With a playlist but no item at
				// trackIndex, the shared content is empty.
				String content = getTitle().toString();
				if (playlist != null) {
					final AudioItem itemToShare = playlist.getItem(trackIndex);
					if (itemToShare != null) {
						content = itemToShare.title;
						final String itemToShareArtist = itemToShare.artist;
						final String itemToShareAlbum = itemToShare.album;
						final String itemToShareDate = itemToShare.date;
						final boolean issetArtist = itemToShareArtist != null && itemToShareArtist.length() > 0;
						final boolean issetAlbum = itemToShareAlbum != null && itemToShareAlbum.length() > 0;
						final boolean issetDate = itemToShareDate != null && itemToShareDate.length() > 0;
						if (issetArtist != false || issetAlbum != false || issetDate != false) {
							content += " (";
							if (issetArtist != false) {
								content += itemToShareArtist;
								if (issetAlbum != false) content += ", " + itemToShareAlbum;
								if (issetDate != false) {
									final Date publishTime = DateParser.parse(itemToShareDate);
									if (publishTime != null) content += ", " + DateUtils.formatDateTime(this, publishTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (issetAlbum != false) {
								content += itemToShareAlbum;
								if (issetDate != false) {
									final Date publishTime = DateParser.parse(itemToShareDate);
									if (publishTime != null) content += ", " + DateUtils.formatDateTime(this, publishTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (issetDate != false) {
								final Date publishTime = DateParser.parse(itemToShareDate);
								if (publishTime != null) content += DateUtils.formatDateTime(this, publishTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							content += ")";
						}
						content += " ";
						content += itemToShare.uri;
					} else {
						content = "";
					}
				}
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The assembled text is placed into the listening_to string before being sent to a
				// plain-text share chooser.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
				startActivity(share);
				return true;
			// Cancel needs the bound cache service; unlike Download and Delete, there is no intent
			// fallback.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentItemPath());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentItemPath());
				} else {
					// When the cache service is not bound, the delete goes out as a DELETE intent
					// carrying FROM_URI, so it still reaches the service.
					final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemPath());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentItemPath(), false);
				} else {
					// The unbound fallback sends AUTOPLAY false, matching the direct downloadFile
					// call above.
					final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemPath());
					intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

    /**
     * Adds the item only if no item with that id exists yet, so calling it twice for the same id
     * leaves one entry.
     */
    private static void addContextItem(final ContextMenu menu, final int id, final int titleResId) {
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }

    /**
     * The entries are built only when the cache service is bound and a playlist is held. There are
     * two main cases: a remote episode whose file is not ready, and everything else.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote and not yet cached: download entries if allowed, cancel while queued or
            // downloading, stream unless the file is already being streamed, downloaded or played,
            // plus pause and stop for the playing track.
            if (currentItem != null && currentItem.isRemote() && !cacheService.isItemReady(getCurrentItemPath())) {
                if (downloadsEnabled == true && canDownload(getCurrentItemPath())) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemPath())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String sourceUri = getCurrentItemPath();
                boolean canStream = false;
                if (cacheService != null) {
                    final CacheItem.Status status = cacheService.getItemStatus(sourceUri);
                    // canStream is true for any status outside these five, NONE included, so an
                    // episode that has never been touched offers Stream.
                    canStream = status != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING
                            && status != CacheItem.Status.PAUSED;
                }
                if (canStream) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and Stop are only offered when the service is on the shown track; Stop
                // also covers the paused state.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addContextItem(menu, 15, R.string.audio_context_menu_play);
            }
            // Rewind is offered whenever the bar shows a position past 0, whether that position is
            // live or saved.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered when the cached file is ready, in either of the two cases above.
            if (cacheService.isItemReady(getCurrentItemPath())) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids 11 to 19 match the ones onCreateContextMenu adds through addContextItem.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case 15: // play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a fresh request code, so the
                        // PendingIntent built for it is not merged with earlier ones that differ
                        // only in extras. The cache service receives it with autoplay set.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast31150.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFileAutoplay(getCurrentItemPath(), false, true, pendingIntent);
                        } else {
                            final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemPath());
                            intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemPath(), false);
                } else {
                    final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemPath());
                    intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemPath());
                }
                return true;
            // Stream ignores the preferred play mode and always requests STREAM.
            case 14: // stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (isCurrentTrackPlaying()) pausePlayback();
                return true;
            case 17: // stop
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent("com.selbenix.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setItemPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentItemPath());
                } else {
                    final Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemPath());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Looks the bar up lazily and caches it. onStop clears the cache, so the next lookup finds the
     * current view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Name aside, this checks only that the service holds the same playlist; it looks at neither
     * the service's track index nor its play state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track. The service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist and its current index is the shown track. Play
     * state is not checked; callers ask isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Null and empty names are rejected first, so a broadcast with no file never matches the empty
     * path that getCurrentItemPath returns when no item is shown.
     */
    private boolean isCurrentItem(final String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemPath());
    }

    /**
     * False when the cache is unbound. Otherwise a download is allowed unless the item is already
     * queued, downloading, downloaded or playing, so NONE, CANCELLED and ERROR all permit one.
     */
    private boolean canDownload(final String sourceUri) {
        if (cacheService == null) return false;
        final CacheItem.Status itemStatus = cacheService.getItemStatus(sourceUri);
        return itemStatus != CacheItem.Status.QUEUED
                && itemStatus != CacheItem.Status.DOWNLOADING
                && itemStatus != CacheItem.Status.DOWNLOADED
                && itemStatus != CacheItem.Status.PLAYING;
    }

    private boolean isDownloading(final String sourceUri) {
        if (cacheService == null) return false;
        return cacheService.getItemStatus(sourceUri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Used for the Cancel entries. With no bound cache service it is false, and the entry stays
     * hidden.
     */
    private boolean isQueuedOrDownloading(final String sourceUri) {
        if (cacheService == null) return false;
        final CacheItem.Status itemStatus = cacheService.getItemStatus(sourceUri);
        return itemStatus == CacheItem.Status.QUEUED
                || itemStatus == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this playlist and track. The cache status is marked PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentItemPath(), CacheItem.Status.PAUSED);
            }
            final Intent intent = new Intent("com.selbenix.mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when there is no seek bar. Otherwise it returns the bar's progress in
     * milliseconds, which may be a saved position rather than a live one.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Local and asset items play directly. A remote item that is not streaming-only needs the
     * cache service: a ready file plays from the cache, STREAM mode streams it, and any other mode
     * starts a download. Every play path passes the seek bar position as SEEK_TO and stores it as
     * the item's priority.
     */
    private void startPlayback(final PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is given the playlist and told to play once ready before the PLAY intent
            // is sent, so the track index in the intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocal() || currentItem.isAsset()) {
                    final Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setItemPriority(currentItem.uri, seekPosition);
                    }
                    // The status label is set before the service starts, so the label changes at
                    // once rather than waiting for the first state broadcast.
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAndBind(intent);
                } else if (!currentItem.isStreamingOnly() && currentItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isItemReady(currentItem.uri)) {
                            final Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekPosition);
                            cacheService.setItemPriority(currentItem.uri, seekPosition);
                            // If the service is already streaming this same item, the label says
                            // STREAMING even though the file is cached; otherwise it says PLAYING.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                showCacheStatus(CacheItem.Status.STREAMING);
                            } else {
                                showCacheStatus(CacheItem.Status.PLAYING);
                            }
                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            final Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekPosition);
                            cacheService.setItemPriority(currentItem.uri, seekPosition);
                            // The reverse case: when the service is already playing this item from
                            // the cache, the label says PLAYING instead of STREAMING.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingCached()) {
                                showCacheStatus(CacheItem.Status.PLAYING);
                            } else {
                                showCacheStatus(CacheItem.Status.STREAMING);
                            }
                            startAndBind(intent);
                        } else {
                            // Download mode: the saved position is stored first and the download
                            // requested with its second argument true. A false return, or storage
                            // that is not available, shows a toast and nothing is played.
                            if (canDownload(currentItem.uri)) {
                                final String sourceUri = currentItem.uri;
                                if (sourceUri != null && sourceUri.length() > 0) {
                                    if (CacheSettings.isStorageAvailable()) {
                                        cacheService.setItemPriority(currentItem.uri, getSeekPosition());
                                        if (!cacheService.downloadFile(sourceUri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played without the bound cache service, and the
                        // user is told so.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the shown item's uri, or "" when there is no playlist or no item at trackIndex.
     * Callers compare against it and pass it to the cache service.
     */
    private String getCurrentItemPath() {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * The view is found lazily. STOPPED and READY clear the line, and every other status shows its
     * own label.
     */
    private void showCacheStatus(final CacheItem.Status status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE when the cache is unbound, which lets showTrack hide the download bar before the cache
     * connects.
     */
    private CacheItem.Status getCacheStatus(final String uri) {
        if (cacheService != null) return cacheService.getItemStatus(uri);
        return CacheItem.Status.NONE;
    }

    /**
     * Writes free text into the same line that showCacheStatus uses, so whichever call runs last
     * wins.
     */
    private void setStatusMessage(final String statusMessage) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(statusMessage);
    }

    /**
     * Hides the download bar; it is looked up lazily and kept.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Nothing changes unless the index resolves to an item, so -1 or an index past the end leaves
     * the shown track and trackIndex as they were.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;
                final String title = audioItem.title;
                final String description = audioItem.description;
                String relativeDate = "";
                // A date that parses becomes a relative span with minute resolution and
                // abbreviated units and months. One that does not parse is shown as its raw text,
                // and a missing date hides the line.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final Date date = DateParser.parse(audioItem.date);
                    final Date now = new Date();
                    if (date != null) {
                        relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relativeDate = audioItem.date;
                    }
                }
                final TextView textViewTitle = (TextView) findViewById(R.id.title_text);
                if (textViewTitle != null) textViewTitle.setText(title);
                final TextView textViewTrack = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based for display. For example, trackIndex 0 in a 12-item
                    // playlist is formatted with 1 and 12.
                    final String trackXofY = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textViewTrack != null) {
                        textViewTrack.setText(trackXofY);
                        textViewTrack.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewTrack != null) textViewTrack.setVisibility(View.GONE);
                }
                final TextView textViewDate = (TextView) findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0) {
                    if (textViewDate != null) {
                        textViewDate.setText(relativeDate);
                        textViewDate.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewDate != null) textViewDate.setVisibility(View.GONE);
                }
                final TextView textViewDescription = (TextView) findViewById(R.id.description_text);
                if (textViewDescription != null) {
                    // A null description shows the no_description placeholder, which replaces the
                    // previous episode's text.
                    if (description != null) {
                        textViewDescription.setText(description);
                    } else {
                        textViewDescription.setText(getString(R.string.no_description));
                    }
                }
                final TextView headingArtist = (TextView) findViewById(R.id.artist_heading);
                final View separatorArtist = findViewById(R.id.artist_line);
                final TextView textViewArtist = (TextView) findViewById(R.id.artist_text);
                final String artist = "";
                if (artist.length() > 0) {
                    if (headingArtist != null) headingArtist.setVisibility(View.VISIBLE);
                    if (separatorArtist != null) separatorArtist.setVisibility(View.VISIBLE);
                    if (textViewArtist != null) {
                        textViewArtist.setText(artist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingArtist != null) headingArtist.setVisibility(View.GONE);
                    if (separatorArtist != null) separatorArtist.setVisibility(View.GONE);
                    if (textViewArtist != null) textViewArtist.setVisibility(View.GONE);
                }

                // Status and the download bar are set from the cache service. The bar stays
                // visible only while the item is DOWNLOADING, in which case progress broadcasts
                // keep updating it.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.Status.DOWNLOADING) hideDownloadProgress();

                // Metadata duration is in seconds and the bar works in milliseconds. For example,
                // 1800 s gives a max of 1,800,000. A zero or negative duration leaves both the max
                // and the total time as they were.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // After setMax, so the saved position is not clipped to the bar's old max.
                updateCacheProgress(audioItem.uri);

                // With the fields updated, the menu items are refreshed and the controls are
                // brought in line with the service's current state.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder().append("Podcast (").append(AppUtils.getActivityLabel(this, activityIndex)).append(")");

            }
        }
    }

    /**
     * The menu is rebuilt only when the visibility actually changes. That can happen on each track
     * change or Playing broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            final boolean visible = gotoTrackItem.isVisible();
            // Visible only with the service bound, a track shown, the service holding this
            // playlist, and the playlist's current index elsewhere.
            final boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && isCurrentTrack() == false;
            if (visible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu except that Cancel follows DOWNLOADING alone. The menu is
     * invalidated at most once, and only if at least one item changed.
     */
    private void updateDownloadMenuItems() {
        if (cacheService != null && playlist != null) {
            boolean doInvalidate = false;
            final String sourceUri = getCurrentItemPath();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean audioDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.isItemReady(sourceUri);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean shouldShow = audioDownloadable != false && canDownload(sourceUri);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    doInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean shouldShow = audioDownloadable != false && isDownloading(sourceUri);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    doInvalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean shouldShow = currentItem != null && currentItem.isRemote() && cacheService.isItemReady(getCurrentItemPath());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    doInvalidate = true;
                }
            }
            if (doInvalidate) supportInvalidateOptionsMenu();
        } else {
            boolean doInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doInvalidate = true;
            }
            if (doInvalidate) supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache status unless it is NONE or the cache is unbound, in which case the
     * caller's fallback is used. For example, when unbound in the Playing state, the label shows
     * PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(final String sourceUri, final CacheItem.Status fallback) {
        final CacheItem.Status s = cacheService != null ? cacheService.getItemStatus(sourceUri) : CacheItem.Status.NONE;
        return s != CacheItem.Status.NONE ? s : fallback;
    }

    /**
     * Reads the state directly from the bound service and applies the same display rules that the
     * STATE_CHANGED handler uses. This covers a screen that opens or switches track without a
     * broadcast arriving.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            final AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                updateSeekBar();
                startProgressBlink();
                showCacheStatus(resolveCacheStatus(getCurrentItemPath(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.State.Paused) {
                stopProgressBlink();
                showCacheStatus(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetProgress();
                startProgressBlink();
                showCacheStatus(resolveCacheStatus(getCurrentItemPath(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                // The buffering message shows only for a remote item that is not ready in the
                // cache, since a cached or local file does not need to buffer.
                startProgressBlink();
                if (playlist != null) {
                    final AudioItem playingItem = playlist.getItem(trackIndex);
                    if (playingItem != null && playingItem.isRemote() && (cacheService == null || !cacheService.isItemReady(playingItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the cache is unbound; cacheConnection calls it again once the cache
     * connects.
     */
    private void updateCacheStatus(final String uri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getItemStatus(uri));
        }
    }

    /**
     * Restores the saved position from the item's priority value. A value of 0 or less leaves the
     * bar as showTrack left it.
     */
    private void updateCacheProgress(final String uri) {
        if (cacheService != null) {
            final int priority = cacheService.getItemPriority(uri);
            if (priority > 0 && getSeekBar() != null) {
                // A bar with no duration-based max keeps its default, which must not clip it.
                if (seekBar.getMax() < priority) seekBar.setMax(priority);
                seekBar.setProgress(priority);
                setCurrentTimeText(TimeFormat.formatMillis(priority));
            }
        }
    }

    /**
     * Moves the bar to 0 if it can be found. The time label is reset to "0:00" even when there is
     * no bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The bar is always looked up again here. With the service prepared on this track it shows the
     * live position; otherwise it shows the saved position from the cache. The change listener is
     * reinstalled on each call, and the play/pause buttons are set last.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            final boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean playlistCurrent = playlistMatch == true && audioService.currentIndex == trackIndex;

            if (audioService.isPrepared() && playlistCurrent) {
                // Once the service has prepared this track, its own duration in milliseconds
                // replaces the estimate showTrack took from the item's metadata.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTimeText(TimeFormat.formatMillis(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop that progressUpdater keeps going while
                    // the service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    final int priority = cacheService.getItemPriority(currentItem.uri);
                    if (priority > 0) {
                        // A bar with no duration-based max keeps its default, which must not clip it.
                        if (seekBar.getMax() < priority) seekBar.setMax(priority);
                        seekBar.setProgress(priority);
                        setCurrentTimeText(TimeFormat.formatMillis(priority));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache or no item only the bar goes back to 0; the time label keeps
                    // its text.
                    seekBar.setProgress(0);
                }
            }

            // Only user drags count. The service seeks only when it is on this track. The time
            // label and the stored priority always follow the drag, so a later play starts from
            // there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        final boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playlistCurrent = playlistMatch == true && audioService.currentIndex == trackIndex;
                        if (playlistCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setItemPriority(getCurrentItemPath(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing and is on this playlist and track.
            final boolean showPause = audioService.isPlaying() && playlistCurrent;
            updatePlayPauseButtons(showPause);

        }
    }

    /**
     * Play and pause swap visibility. The buttons row's listener is switched to match, so tapping
     * anywhere on the row does the action whose button is showing.
     */
    private void updatePlayPauseButtons(final boolean showPause) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the label lazily and keeps the reference. onStop does not clear it.
     */
    private void setTotalTimeText(final String totalTime) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(totalTime);
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(currentTime);
    }

    /**
     * Starting the service keeps it running after the activity unbinds. If it is not bound yet, it
     * is bound now and the connection refreshes the bar; if it is, the bar is refreshed at once.
     */
    private void startAndBind(final Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Stops the blink; blinker is always set by its field initializer.
     */
    private void stopProgressBlink() {
        if (blinker != null) blinker.stop();
    }

    /**
     * The blink starts only once the time label has been found, and the label is made visible so
     * the blink begins from a shown state.
     */
    private void startProgressBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect it reconciles playlists. An empty service takes this screen's playlist. A
     * matching one is adopted as our instance. A different one is replaced only if it is not
     * preparing, playing or paused. If this screen has no playlist, it adopts the service's
     * playlist when the player type and activity class match.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder holds the service behind a reference whose get() can return null, in
            // which case nothing is set and the bound flag stays false.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            if (audioService != null) {
                audioServiceBound = true;
                // The bar is refreshed before reconciling. For a playlist taken from the service
                // it is refreshed again through showTrack.
                updateSeekBar();
                if (playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        final boolean playlistMatch = playlist.isSamePlaylist(serviceList);
                        if (playlistMatch) {
                            playlist = serviceList;
                        } else {
                            if (serviceList.state != AudioService.State.Preparing &&
                                    serviceList.state != AudioService.State.Playing &&
                                    serviceList.state != AudioService.State.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // The goto and download items depend on which playlist the service now holds,
                    // so the menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on this very item, the blink stops so the time
                    // label stays steady.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.State.Paused) {
                        final AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopProgressBlink();
                        }
                    }
                } else {
                    final Playlist theirPlaylist = audioService.getPlaylist();
                    if (theirPlaylist != null && theirPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            final String activityClassName = Podcast31150_Episode.this.getClass().getName();
                            // The service's playlist is claimed when its activity class name
                            // equals ours, or when our name contains the hint stored with it.
                            if (activityClassName.equals(theirPlaylist.activityClassName) || activityClassName.contains(theirPlaylist.activityClassHint)) {
                                playlist = theirPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // The system calls this when the service connection is lost. Only the reference and the
        // bound flag are cleared; the request flag stays set, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once connected, it reloads the shared cache and merges this podcast's file into it. It then
     * shows the item's cache status and restores its saved position, and refreshes the download
     * items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            // The bound flag is set even when get() returns null, so onStop still unbinds.
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.switchCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast31150_cache.dat");
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        boolean playlistCurrent = false;
                        if (audioService != null) {
                            final Playlist serviceList = audioService.getPlaylist();
                            playlistCurrent = playlist.isSamePlaylist(serviceList) == true && audioService.currentIndex == trackIndex;
                        }
                        // The saved position is applied only when the service is not on this
                        // track. Otherwise updateSeekBar already shows the live position.
                        if (!playlistCurrent) {
                            updateCacheProgress(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles state, position, track and error broadcasts from the audio service. Each action
     * returns after it is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.selbenix.mp3.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.selbenix.mp3.extra.STATE");
                final int playerType = intent.getIntExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.selbenix.mp3.extra.CURRENT_ITEM");
                // The state is applied only for player type 2, with a current item, when the
                // playlist's current index is the shown track and the broadcast item matches that
                // entry.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be the exact name of an AudioService.State
                    // constant. A missing extra throws NullPointerException and an unknown name
                    // throws IllegalArgumentException.
                    final AudioService.State state = AudioService.State.valueOf(playbackState);
                    updatePlayPauseButtons(state == AudioService.State.Playing);
                    if (state == AudioService.State.Playing) {
                        updateSeekBar();
                        startProgressBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentItemPath(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        stopProgressBlink();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetProgress();
                        startProgressBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentItemPath(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        startProgressBlink();
                        if (playlist != null) {
                            final AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null && playingItem.isRemote() && (cacheService == null || !cacheService.isItemReady(playingItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // On Playing, the goto item is refreshed as well.
                    if (AudioService.State.valueOf(playbackState) == AudioService.State.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state for another player or another track resets this screen to its idle
                    // look: progress at 0, the play button, and a blinking time label.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startProgressBlink();
                }
                return;
            }

            // Only positions for the shown item's uri move the bar. Each one is also stored as the
            // item's priority, so the saved position follows playback.
            if ("com.selbenix.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.selbenix.mp3.extra.FILE");
                if (isCurrentItem(file)) {
                    final int currentPosition = intent.getIntExtra("com.selbenix.mp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setItemPriority(file, currentPosition);
                    }
                }
                return;
            }

            // Registered for, but needs no handling here.
            if ("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // TRACK_CHANGED reads its TRACK_INDEX extra with -1 as the default; showTrack ignores
            // -1 and any other index with no item.
            if ("com.selbenix.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackIndexExtra = intent.getIntExtra("com.selbenix.mp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track, but only when the index differs
                // from the one already shown and the service plays this playlist.
                if (trackIndexExtra != trackIndex && isPlaylistPlaying()) showTrack(trackIndexExtra);
                return;
            }
            // An error shows the ERROR status only while the audio service is bound.
            if ("com.selbenix.mp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }

        }
    }

    /**
     * Handles download broadcasts, acting only on those whose FROM_URI matches the shown item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    final long progressBytes = intent.getLongExtra("com.selbenix.mp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.selbenix.mp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows the byte progress and the bar is driven
                    // in kilobytes, since ProgressBar takes int values while the byte counts are
                    // long. The bar hides once the downloaded kilobytes reach the total.
                    if (totalBytes > 0) {
                        final int downloadedKilobytes, totalKilobytes;
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        downloadedKilobytes = TimeFormat.toKilobytes(progressBytes);
                        totalKilobytes = TimeFormat.toKilobytes(totalBytes);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKilobytes);
                            downloadProgress.setProgress(downloadedKilobytes);
                            downloadProgress.setVisibility(downloadedKilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With no total known, only the downloaded byte count is shown and the bar
                        // is left as it is.
                        setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }

            // The error text from the broadcast is shown when present; otherwise the generic ERROR
            // label is used. In both cases the download bar is hidden.
            if ("com.selbenix.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    final String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

        }
    }

    /**
     * Refreshes the bar from the service and posts itself again after 1000 ms while the service
     * plays. It stops when the seek bar field is null, the service is gone, or playback pauses or
     * stops; a paused service gets one final update.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            final SeekBar seekBar = Podcast31150_Episode.this.seekBar;

            if (seekBar == null) return;

            if (audioService == null) return;

            if (audioService.isPlaying() || audioService.isPaused()) {

                final boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean playlistCurrent = playlistMatch == true && audioService.currentIndex == trackIndex;
                // Only the shown track moves the bar. When the service plays another track, the
                // loop keeps running but leaves the bar alone.
                if (playlistCurrent) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Toggles the current time label on each tick while blinking
    private Runnable blinkerAction = new Runnable() {

        // Does nothing while the time label is not found, and in that case the phase does not
        // flip.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Declared after blinkerAction because field initializers run in source order. Moving it above
     * would pass a null action to the Blinker.
     */
    private Blinker blinker = new Blinker(blinkerAction);

    /**
     * Starts playback in the preferred mode, like the Play context entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * Handles cache-service broadcasts. Apart from LOADED, each acts only on broadcasts for the
     * shown item's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.selbenix.mp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // LOADED matters only for the two cache files that onStart and cacheConnection
                // load; download items are recomputed once either of them has been read.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31150_cache.dat"))) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    updateDownloadMenuItems();
                }
                return;
            }

            // DOWNLOADED and ALREADY_IN_CACHE are handled the same way. If this track is in the
            // service, its position is stored together with the DOWNLOADED status; a position of
            // -1 records the status alone.
            if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.Status.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        if (isCurrentTrackPlaying()) {
                            final int position = audioService.getPosition();
                            if (position != -1) {
                                cacheService.setItemStatusWithPriority(sourceUri, position, CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setItemStatus(sourceUri, CacheItem.Status.DOWNLOADED);
                            }
                        } else {
                            cacheService.setItemStatus(sourceUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.selbenix.mp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // A deleted message shows at once. After 4500 ms the status line is restored
                    // from the service's play state, or from the cache status when the service is
                    // idle or unbound, and the download items are recomputed.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheItem.Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    showCacheStatus(CacheItem.Status.PAUSED);
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getItemStatus(getCurrentItemPath()));
                                }
                            } else if (cacheService != null) {
                                showCacheStatus(cacheService.getItemStatus(getCurrentItemPath()));
                            }
                            updateDownloadMenuItems();
                        }
                    }, 4500);
                    Toast.makeText(Podcast31150_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // A cancelled cache download shows CANCELLED and re-enables Download through the menu
            // refresh.
            if ("com.selbenix.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }

            // Mirrors the downloader error handling, except that the download bar is left as it
            // is.
            if ("com.selbenix.mp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentItemPath())) {
                    final String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }

            // STATUS_CHANGE names its item with the FILE extra rather than FROM_URI. A null status
            // leaves the display unchanged.
            if ("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.selbenix.mp3.extra.FILE");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (sourceUri.equals(getCurrentItemPath())) {
                        final String statusName = intent.getStringExtra("com.selbenix.mp3.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws IllegalArgumentException unless the STATUS extra
                            // names a CacheItem.Status constant exactly.
                            final CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
                return;
            }

        }

    }

}

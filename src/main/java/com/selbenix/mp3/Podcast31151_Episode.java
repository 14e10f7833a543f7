/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, rewind, download,
 * cancel, delete and share it. trackIndex picks the shown item; displayTrack sets it and fills the
 * views, and every cache lookup goes through getCurrentItemUrl for that item. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of it. Commands reach the player as startService intents, while state comes back
 * through the bound objects and the broadcasts. Each episode's seek position is kept in the cache
 * service per URL, so the bar can show it before anything plays.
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
 * A detail screen with a toolbar. The parent check, the analytics strings and the layout choice
 * are the hooks it fills in for its base class; the other methods drive the player and cache
 * services for one track.
 */
public class Podcast31151_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * NAVIGATION_MATERIAL.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static flag read by onPrepareOptionsMenu and onCreateContextMenu. While false, the download,
     * cancel and delete options items stay hidden and the context menu offers neither download
     * entry.
     */
    private static boolean downloadEnabled;

    /**
     * Playlist the screen reads from. On connection it may be replaced by the service's own
     * instance, after which the service's current index is read from the same object.
     */
    private Playlist playlist;
    /**
     * Position of this activity as found by AppUtils in onCreate, and -1 until then; displayTrack
     * builds a label from it.
     */
    int activityIndex = -1;
    /**
     * Index of the shown item in playlist, -1 while none is shown. displayTrack assigns it only
     * for an index that yields an item; onSaveInstanceState saves it and onCreate reads it back.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShare = false;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set before bindService, so a second onStart before the connection arrives does not bind
     * again. onStop unbinds when either this flag or audioServiceBound is set, which pairs each
     * bindService with one unbindService.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mode used by the play button and the Play context entry; onStart reloads it from
     * PodcastPreferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Same pair of bound and requested flags as for the audio service, here for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Like the other two receivers, non-null exactly while registered with broadcastManager:
     * onStart creates and registers it, onStop unregisters and clears it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Set in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Flipped by the blinker runnable on each run to alternate the status text's visibility.
     */
    private boolean blinkOn;
    /**
     * Main-thread handler for the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private ProgressBar downloadProgress;
    /**
     * Last swatch color applied to the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the text views; applyAccentColor replaces it from the
     * theme or from the toolbar's title color.
     */
    private int accentColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Shared listener instances; updatePlayPauseButtons gives buttonsView whichever one matches
     * the current play state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists, so
     * every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Connection for AudioService; it decides whose playlist wins when the service already holds
     * one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference whose get can return null; then
            // nothing is marked bound and the rest is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            if (audioService == null) return;
            audioServiceBound = true;
            // Runs before the playlist checks so the bar shows the service's position for a track
            // it already has prepared.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist and
                // player type 2, the same type sent in the bind intent.
                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePl)) {
                    playlist = servicePl;
                } else {
                    // A different playlist replaces the service's only when the service is not
                    // preparing, playing or paused.
                    if (servicePl.state == AudioService.State.Preparing ||
                        servicePl.state == AudioService.State.Playing ||
                        servicePl.state == AudioService.State.Paused) {
                        // Leave the playlist that the service is busy with alone.
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu sees audioService now set.
                supportInvalidateOptionsMenu();

                // Reconnecting while the service is paused on this very item restarts the blinking
                // status, as a Paused broadcast would.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.State.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // The service's current item is fetched only when the playlist has an item to
                    // compare it with.
                    AudioItem current = audioItem != null ? audioService.getCurrentItem() : null;
                    if (audioItem != null && audioItem.isSameAs(current)) {
                        startBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes over a non-empty player-type-2
                // playlist from the service. The playlist must name this activity class exactly,
                // or the class name must contain its hint; the service's current index is then
                // displayed.
                Playlist servicePl = audioService.getPlaylist();
                if (servicePl != null && servicePl.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisActivityClass = getClass().getName();
                    if (thisActivityClass.equals(servicePl.activityClassName) ||
                            thisActivityClass.contains(servicePl.activityClassHint)) {
                        playlist = servicePl;
                        displayTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the reference are cleared. audioBindRequested stays set, so
            // onStart requests no new bind until onStop resets it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it loads the cache files and refreshes
     * status, seek position and menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            // Marked bound even when get returns null; the steps below then run only for a
            // non-null service.
            cacheServiceBound = true;
            if (cacheService != null) {
                // Selects the shared cache file first and then calls loadAndMerge with this
                // podcast's own file; onStart repeats the same pair while the service stays bound.
                cacheService.switchCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast31151_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Status label for the shown item, read from the cache now that it is
                        // available.
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            // Same test as isServicePlayingTrack: the service holds this playlist
                            // and sits on the shown index.
                            boolean isPlayingThisTrack =
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentIndex == trackIndex);
                            if (isPlayingThisTrack) {
                                // The running player keeps the seek bar up to date.
                            } else {
                                // Otherwise the position stored for this URL goes onto the bar.
                                updateSeekFromCache(item.uri);
                            }
                        } else {
                            updateSeekFromCache(item.uri);
                        }
                    }
                    // Menu items depend on cache status, so they are recomputed once the service
                    // is known.
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Each run flips statusText between visible and invisible and toggles blinkOn; a run before
     * statusText has been looked up does nothing. startBlink and stopBlink start and stop the
     * Blinker.
     */
    private Blinker blinker = new Blinker( new Runnable() {
        public void run() {
            if (statusText != null) {
                if (blinkOn) {
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // The static checker decides whether the parent screen can be reached, using
        // NAVIGATION_MATERIAL.
        return parentChecker.isReachable(this, NAVIGATION_MATERIAL);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31151_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the music_controls stub that onCreate fills with the controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31151_activity_title);

        // The controls live in a ViewStub that is inflated with episode_controls during create.
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated layout keeps the id its own root declares instead
            // of taking one from the stub.
            layoutStub.setInflatedId(View.NO_ID);
            View layoutInflated = layoutStub.inflate();
            // A null result hides the stub.
            if (layoutInflated == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and registered for context menus, so a long press on
        // play, pause or the button row opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only while still -1.
        if (activityIndex == -1) activityIndex = AppUtils.getActivityIndex(this, "com.selbenix.mp3.Podcast31151");

        // Restores the shown index. A fresh instance has no playlist yet at this point; onStart
        // then loads one and displays trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                displayTrack(trackIndex);
            }
        }
        // Without a restored index, the intent's TRACK_INDEX extra picks the track, -1 when
        // absent; displayTrack ignores indices that yield no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newPlaylistIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31151_PlaylistManager.getCurrentPlaylist();
                displayTrack(newPlaylistIndex);
            }
        }
        ActivityTracker.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyAccentColor to derive the tint from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Sets accentColor and applies it to the play and pause icons and to five text views.
     */
    private void applyAccentColor(int color) {
        // -1 derives the color: the toolbar theme's color is resolved and its contrast color
        // becomes the accent. If the theme attribute resolves to 0, accentColor keeps its previous
        // value. Any other value is used as given; as an int, opaque white is also -1 and so takes
        // the theme path.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getThemeColor(this, toolbarThemeId);
                accentColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            accentColor = color;
        }

        ImageView playIv = (ImageView) findViewById(R.id.play);
        if (playIv != null) {
            // SRC_IN keeps the icon's shape from its alpha and paints it entirely in the accent
            // color.
            playIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = (ImageView) findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTv = (TextView) findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(accentColor);
        }
        TextView statusTv = (TextView) findViewById(R.id.status_text);
        if (statusTv != null) {
            statusTv.setTextColor(accentColor);
        }
        TextView totalTimeTv = (TextView) findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(accentColor);
        }
        TextView trackTv = (TextView) findViewById(R.id.track_text);
        if (trackTv != null) {
            trackTv.setTextColor(accentColor);
        }
        TextView dateTv = (TextView) findViewById(R.id.date_text);
        if (dateTv != null) {
            dateTv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch: the backgrounds keep their colors and only the accent is updated.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        // The title text color becomes the accent; -1 falls back to the theme-derived color.
        applyAccentColor(titleTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager supplies the current playlist when none is held yet.
        if (playlist == null) {
            playlist = Podcast31151_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // An index that is already shown or restored wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                displayTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newPlaylistIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newPlaylistIndex != -1) {
                        displayTrack(newPlaylistIndex);
                    }
                }
            }
        }

        // Reloaded on each start, so a change made in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent =
                new Intent("com.selbenix.mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT marks the binding as important to this client.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent =
                    new Intent("com.selbenix.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast31151_cache.dat");
        }

        // A null receiver field means not registered; each receiver listens only on the local
        // broadcastManager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbenix.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Before the audio service connects this only looks up the bar; the connection callback
        // runs it again once the service is set.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new extras. The playlist is replaced only
        // when the manager has one, and the shown track changes only for a TRACK_INDEX other than
        // -1.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast31151_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newPlaylistIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newPlaylistIndex != -1) {
                displayTrack(newPlaylistIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the binding is dropped and cacheService is cleared.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds whenever a bind was requested, even if the connection never arrived, so the
        // earlier bindService call is paired.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered so no broadcasts reach a stopped screen; nulling the fields
        // lets onStart register fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // progressUpdater checks seekBar, so a pending update that runs after this does nothing
        // and does not post again; both views are looked up anew on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back from the "Track" key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu and keeps references to the items whose visibility changes later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With showShare set, the share item is forced into the toolbar with a share icon;
        // otherwise it is removed.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The base class's overload receives the inflater and menu as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shown only when the service holds this playlist, the playlist has a current index and
        // that index differs from the shown track; showing index 2 while the service is on 4 shows
        // it, and tapping it displays 4.
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int curIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSvcPlaylist && (curIndex != -1) && (curIndex != trackIndex));
            }
        }

        // The download items need downloadEnabled, a bound cache and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote item that is not yet ready in the cache can be downloaded.
            boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isItemReady(url);
            if (downloadItem != null) {
                // Download also needs canDownload: no queued, running, finished or playing entry
                // for the URL.
                downloadItem.setVisible(isDownloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows while the URL is queued or downloading.
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(url));
            }
            if (deleteItem != null) {
                // Delete shows for a remote item already ready in the cache.
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isItemReady(getCurrentItemUrl()));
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
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Jumps to the playlist's current index, or tells the user there is no current track
            // or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        displayTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Bound, the service downloads directly; unbound, a DOWNLOAD intent with the URL and
            // AUTOPLAY false starts the service to do it.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancelling needs the bound service; while unbound the tap does nothing.
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;

            case R.id.delete:
                // Same bound-or-intent split as download, with the DELETE action.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentItemUrl());
                } else {
                    Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Share text is the activity title without a playlist and empty when the shown
                // index has no item. Otherwise it is the title, the present parts in parentheses
                // and the URI: artist "Host" and album "Show" with an unparseable date give "Ep
                // (Host, Show) uri"; only a parsed date gives "Ep (<date>) uri"; none of the three
                // gives "Ep uri".
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean artistSet = (artist != null) && (artist.length() > 0);
                        boolean albumSet = (album != null) && (album.length() > 0);
                        boolean dateSet = (date != null) && (date.length() > 0);
                        if (artistSet || albumSet || dateSet) {
                            shareText = title + " (";
                            if (artistSet) {
                                shareText += artist;
                                if (albumSet) {
                                    shareText += ", " + album;
                                }
                                if (dateSet) {
                                    // Dates are parsed by DateParser and shown abbreviated; a date
                                    // that does not parse is left out.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (albumSet) {
                                shareText += album;
                                if (dateSet) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (dateSet) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    shareText += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareText += ")";
                        } else {
                            shareText = title;
                        }
                        shareText += " ";
                        shareText += currentItem.uri;
                    } else {
                        shareText = "";
                    }
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text fills the listening_to string and goes out as a plain-text ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;

            case R.id.preferences:
                // Preference changes take effect in onStart on return.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Rewind acts only when the service holds this playlist: it seeks to 0 and stores
                // 0 for the playlist's current item in the cache.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem svcItem = playlist.getCurrentItem();
                        if (svcItem != null) {
                            cacheService.setItemPriority(svcItem.uri, 0);
                        }
                    }
                    // The bar resets only when the service sits on the shown track; otherwise it
                    // keeps showing this episode's own stored position.
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop goes out as a STOP intent, and only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent =
                            new Intent("com.selbenix.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skips an id the menu already holds, so an entry is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache or a playlist the menu has only its title.
        if (cacheService == null || playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Three cases: a remote item not yet cached, any other item with the service bound, and
        // the service unbound.
        if (audioItem != null && audioItem.isRemote() &&
                !cacheService.isItemReady(getCurrentItemUrl())) {
            // Remote item that is not in the cache yet
            if (downloadEnabled && canDownload(getCurrentItemUrl())) {
                // Ids 11 to 19 are the ones onContextItemSelected switches on.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the URL is queued or downloading, whether or not downloads
            // are enabled.
            if (isDownloadPending(getCurrentItemUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String url = getCurrentItemUrl();
            // Streaming is offered unless the URL is already streaming, downloading, downloaded,
            // playing or paused; QUEUED, CANCELLED or ERROR still allow it.
            boolean canStream = false;
            if (cacheService != null) {
                CacheItem.Status status = cacheService.getItemStatus(url);
                canStream = (status != CacheItem.Status.STREAMING) &&
                        (status != CacheItem.Status.DOWNLOADING) &&
                        (status != CacheItem.Status.DOWNLOADED) &&
                        (status != CacheItem.Status.PLAYING) &&
                        (status != CacheItem.Status.PAUSED);
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause appears only while the service plays this track; stop also while it is paused
            // on it.
            if (isServicePlayingTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService != null) {
            // Play is offered unless the service is playing this very track.
            if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if (isServicePlayingTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // audioService is null here, so isServicePlayingTrack is false, the condition
            // short-circuits and Play is always added.
            if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind is offered once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // cacheService is non-null here because of the early return above.
        if (cacheService.isItemReady(getCurrentItemUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each case handles one id added in onCreateContextMenu; handled ids fall through to
        // return true.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code from RequestCodes keeps this PendingIntent distinct
                        // from earlier ones. The pending intent built for this track goes to the
                        // cache service with the autoplay request, directly or through the
                        // AUTOPLAY_INTENT extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                Podcast31151.buildPlayPendingIntent(this, playlist,
                                        trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.downloadFileAutoplay(getCurrentItemUrl(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                break;

            case 14:
                // Forces streaming whatever the preferred mode is.
                playTrackWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;

            case 15:
                // Uses the preferred mode loaded in onStart.
                playTrackWithMode(playbackMode);
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pauses only when the service is on this track.
                if (isServicePlayingTrack()) {
                    pauseTrack();
                }
                break;

            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent =
                            new Intent("com.selbenix.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case 18:
                // Same rewind steps as the options menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem svcItem = playlist.getCurrentItem();
                        if (svcItem != null) {
                            cacheService.setItemPriority(svcItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case 19:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentItemUrl());
                } else {
                    Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Looks the bar up once and keeps it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Adds to isPlaylistActive that the service's index is the shown track, in any player state,
     * not only while playing.
     */
    private boolean isServicePlayingTrack() {
        return (audioService != null) &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentIndex == trackIndex);
    }

    /**
     * False while unbound. Otherwise true unless the URL is queued, downloading, downloaded or
     * playing, so NONE or CANCELLED allow a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getItemStatus(url);
        return (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING);
    }

    /**
     * Only an active DOWNLOADING status counts, not QUEUED.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        return (cacheService.getItemStatus(url) == CacheItem.Status.DOWNLOADING);
    }

    private boolean isDownloadPending(String url) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getItemStatus(url);
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Marks the URL PAUSED in the cache before sending PAUSE, and only when the service is on this
     * track of this playlist.
     */
    private void pauseTrack() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentItemUrl(), CacheItem.Status.PAUSED);
            }
            Intent intent =
                    new Intent("com.selbenix.mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Bar progress in milliseconds, or 0 without a bar; playTrackWithMode sends it as SEEK_TO.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Hands the playlist to the bound service with playOnReady set, then chooses by item kind:
     * local or asset items play at once, remote items play when cached, stream in STREAM mode and
     * otherwise start a download. Each play stores the bar position as the URL's cache value and
     * sends it as SEEK_TO.
     */
    private void playTrackWithMode(PlayMode playMode) {
        // isValidIndex rules out trackIndex -1 and indices out of range.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // Local files and assets need no cache check; the label shows PLAYING.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setItemPriority(audioItem.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startPlayback(intent);
                } else if (!audioItem.isStreamingOnly()) {
                    if (audioItem.isRemote()) {
                        if (cacheService != null) {
                            // Cached copy ready: the label stays STREAMING if the service is
                            // already streaming this same URL, else PLAYING.
                            if (cacheService.isItemReady(audioItem.uri)) {
                                Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                                cacheService.setItemPriority(audioItem.uri, seekTo);
                                if (audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                    showCacheStatus(CacheItem.Status.STREAMING);
                                } else {
                                    showCacheStatus(CacheItem.Status.PLAYING);
                                }
                                startPlayback(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.selbenix.mp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                                cacheService.setItemPriority(audioItem.uri, seekTo);
                                if (audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCached()) {
                                    showCacheStatus(CacheItem.Status.PLAYING);
                                } else {
                                    showCacheStatus(CacheItem.Status.STREAMING);
                                }
                                startPlayback(intent);
                            } else {
                                if (canDownload(audioItem.uri)) {
                                    String url = audioItem.uri;
                                    if ( url != null && url.length() > 0 ) {
                                        if (CacheSettings.isStorageAvailable()) {
                                            cacheService.setItemPriority(audioItem.uri, getSeekProgress());
                                            if (!cacheService.downloadFile(url, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote playback needs the cache service; while it is unbound only a
                            // toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers that compare URLs
     * require a non-empty value, so "" never matches an event.
     */
    private String getCurrentItemUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Matches only a non-empty URL equal to the shown item's.
     */
    private boolean isCurrentItem(String url) {
        return (url != null) && (url.length() > 0) && url.equals(getCurrentItemUrl());
    }

    /**
     * STOPPED and READY clear the text; other statuses show their own label.
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED ||
                status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.Status getCacheStatus(String url) {
        if (cacheService != null) {
            return cacheService.getItemStatus(url);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at newPlaylistIndex and makes it the shown track; an index with no item
     * changes nothing. After the views it refreshes cache status, seek position, menu items and
     * play state for the new track.
     */
    private void displayTrack(int newPlaylistIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newPlaylistIndex);

            if (item != null) {
                this.trackIndex = newPlaylistIndex;

                String title = item.title;
                String description = item.description;

                // A parsed date shows relative to now at minute resolution with abbreviated units
                // and months; an unparseable one shows as given; no date hides the date view.
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = dateStr.toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
                    String trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView tv = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (tv != null) {
                        tv.setText(dateText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description string.
                    if (description != null) {
                        descText.setText(description);
                    } else {
                        descText.setText(getString(R.string.no_description));
                    }
                }

                String artist = "";

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLine            = findViewById(R.id.artist_line);
                TextView artistText        = (TextView) findViewById(R.id.artist_text);

                // An empty artist hides the heading, line and text; a non-empty one would show all
                // three.
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status label first; the download progress bar stays only while this URL is
                // downloading.
                updateCacheStatus(item.uri);

                if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Item durations are seconds and the bar works in milliseconds, so 1800 s gives
                // max 1,800,000. A duration of 0 or less leaves the bar's max and the total text
                // as they were.
                int duration = item.duration;
                if (duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }
                // After setMax, so the saved position is not clipped to the bar's old max.
                updateSeekFromCache(item.uri);
                updateGotoItem();
                updateMenuItems();
                // Pulls the player's current state so buttons and status match the newly shown
                // track.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String name = "";
                name = "Podcast (" + AppUtils.getActivityLabel(this, activityIndex) + ")";
            }
        }
    }

    /**
     * Visible when the service plays this playlist and its current index differs from the shown
     * track; the menu is invalidated only when the state changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentState = gotoCurrentTrackItem.isVisible();
            boolean newState = (audioService != null) && (trackIndex != -1) &&
                    isPlaylistActive() && !isCurrentTrack();
            if (currentState != newState) {
                gotoCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the download, cancel and delete items from the cache status of the shown URL, and
     * rebuilds the menu only if one of them changed. Without a bound cache or a playlist, any
     * visible item is hidden.
     */
    private void updateMenuItems() {
        boolean optionsMenuChanged = false;

        if (cacheService != null && playlist != null) {
            final String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isItemReady(url);

            if (downloadItem != null) {
                boolean state = downloadItem.isVisible();
                boolean newState = isDownloadable && canDownload(url);
                if (state != newState) {
                    downloadItem.setVisible(newState);
                    optionsMenuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean state = cancelDownloadItem.isVisible();
                // Cancel shows here only for an active download.
                boolean newState = isDownloadable && isDownloading(url);
                if (state != newState) {
                    cancelDownloadItem.setVisible(newState);
                    optionsMenuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean state = deleteItem.isVisible();
                boolean newState =
                        item != null && item.isRemote() && cacheService.isItemReady(getCurrentItemUrl());
                if (state != newState) {
                    deleteItem.setVisible(newState);
                    optionsMenuChanged = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuChanged = true;
            }
        }

        if (optionsMenuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Status from the cache, with the fallback used when that status is NONE or the service is
     * unbound; unbound during playback, a PLAYING fallback yields PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(String url, CacheItem.Status fallback) {
        CacheItem.Status status = (cacheService != null)
                ? cacheService.getItemStatus(url)
                : CacheItem.Status.NONE;
        return (status != CacheItem.Status.NONE) ? status : fallback;
    }

    /**
     * Pulls the state from the bound service, while applyPlaybackState applies the one carried by
     * a broadcast; both treat bar, blinking and status alike per state.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;

        updatePlayPauseButtons(audioService.isPlaying());

        // Playing re-syncs the bar and shows a steady status; Paused blinks the PAUSED label;
        // Stopped resets the bar to 0:00; Preparing shows buffering for a remote item not yet
        // cached.
        AudioService.State playbackState = audioService.getState();
        if (playbackState == AudioService.State.Playing) {
            setupSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheItem.Status.PLAYING));
        } else if (playbackState == AudioService.State.Paused) {
            startBlink();
            showCacheStatus(CacheItem.Status.PAUSED);
        } else if (playbackState == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheItem.Status.STOPPED));
        } else if (playbackState == AudioService.State.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                    (cacheService == null || !cacheService.isItemReady(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Does nothing while unbound, so the label keeps its last text.
     */
    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getItemStatus(url);
            showCacheStatus(status);
        }
    }

    /**
     * Puts the URL's stored position on the bar; 0 or less leaves the bar alone. A stored 95000
     * gives progress 95000 and the time text from formatMillis of 95000.
     */
    private void updateSeekFromCache(String url) {
        if (cacheService != null) {
            int seekTo = cacheService.getItemPriority(url);
            if (seekTo > 0 && getSeekBar() != null) {
                // A bar with no duration-based max keeps its default, which must not clip it.
                if (seekBar.getMax() < seekTo) seekBar.setMax(seekTo);
                seekBar.setProgress(seekTo);
                setCurrentTimeText(TimeFormat.formatMillis(seekTo));
            }
        }
    }

    /**
     * Sets progress and time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up anew. With the service prepared on this track, max and progress come
     * from the player and the updater starts while playing; otherwise the position stored in the
     * cache is shown.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isSvcPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = isSvcPlaylist && (audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentTrack) {
                int duration = audioService.getDuration();
                // Here max is the player's duration in milliseconds, matching the positions it
                // reports.
                seekBar.setMax(duration);
                int seekTo = audioService.getPosition();
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormat.formatMillis(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTimeText(TimeFormat.formatMillis(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int seekTo = cacheService.getItemPriority(item.uri);
                    if (seekTo > 0) {
                        // A bar with no duration-based max keeps its default, which must not clip it.
                        if (seekBar.getMax() < seekTo) seekBar.setMax(seekTo);
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormat.formatMillis(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item the bar goes to 0 and the time text is left as
                    // is.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        // Only user drags act; programmatic setProgress calls arrive with fromUser
                        // false.
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                boolean isSvcPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                                boolean isCurrentTrack = isSvcPlaylist && (audioService.currentIndex == trackIndex);
                                if (isCurrentTrack) {
                                    // The player seeks only when it is on this track.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.formatMillis(progress));
                                if (cacheService != null) {
                                    // Stored even when another track plays, so the next play of
                                    // this one starts there through getSeekProgress.
                                    cacheService.setItemPriority(getCurrentItemUrl(), progress);
                                }
                            }
                        }
                    }
            );
            // Pause shows only while the service is playing this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button row does what the visible
     * button does.
     */
    private void updatePlayPauseButtons(boolean playState) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener( playState ? pauseClickListener : playClickListener );
        }
        if (playButton != null) {
            playButton.setVisibility(playState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playState ? View.GONE : View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    /**
     * startService keeps the player running independently of binding; an unbound screen binds with
     * the same intent, a bound one re-syncs the bar.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Starts the status blinking for the paused state.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the status text visible; does nothing if statusText has not been looked up.
     */
    private void stopBlink() {
        if (blinker != null && statusText != null) {
            blinker.stop();
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden once progress reaches total: 512 of 2048 shows it, 2048 of 2048 hides it.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility( (progress < total) ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Stores a download status for the URL, with the player's position when the service is on this
     * track.
     */
    private void saveDownloadStatus(String url, CacheItem.Status status) {
        if (url != null && cacheService != null && playlist != null) {
            // With the service on this track, the status is stored together with its current
            // position as resume point. Otherwise only the status changes.
            int pos = isServicePlayingTrack() ? audioService.getPosition() : -1;
            if (pos != -1) {
                cacheService.setItemStatusWithPriority(url, pos, status);
            } else {
                cacheService.setItemStatus(url, status);
            }
        }
    }

    /**
     * Posted through the seek bar every 1000 ms. Each run copies the service position onto the bar
     * when the service is on this track and posts itself again only while playing, so pausing,
     * stopping or onStop clearing seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSvcPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isSvcPlaylist && (audioService.currentIndex == trackIndex);
                if (isCurrentTrack) {
                    int seekTo = audioService.getPosition();
                    if ( seekTo > 0 ) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormat.formatMillis(seekTo));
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

    /**
     * Starts playback of the shown track in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(final View view) {
            playTrackWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(final View view) {
            pauseTrack();
        }
    }

    /**
     * Applies a state carried by a broadcast; the play button shows for every state but Playing.
     */
    private void applyPlaybackState(AudioService.State playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.State.Playing);
        if (playbackState == AudioService.State.Playing) {
            setupSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheItem.Status.PLAYING));
        } else if (playbackState == AudioService.State.Paused) {
            startBlink();
            showCacheStatus(CacheItem.Status.PAUSED);
        } else if (playbackState == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentItemUrl(), CacheItem.Status.STOPPED));
        } else if (playbackState == AudioService.State.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() &&
                        (cacheService == null || !cacheService.isItemReady(audioItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Handles player broadcasts and ties them to the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbenix.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selbenix.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 0);
                AudioItem eventItem = intent.getParcelableExtra("com.selbenix.mp3.extra.CURRENT_ITEM");

                // Acts only when the event comes from player type 2 and its item is the shown
                // track as the playlist's current item; any other state change resets the bar,
                // shows play and stops blinking. The STATE extra must name an AudioService.State
                // constant, since valueOf rejects other names.
                boolean isPodcastService = (playerType == 2);
                boolean isCurrentTrack = playlist != null && eventItem != null &&
                        (playlist.getCurrentIndex() == trackIndex && eventItem.isSameAs(playlist.getCurrentItem()));
                if (isPodcastService && isCurrentTrack) {
                    applyPlaybackState(AudioService.State.valueOf(state));
                    if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.selbenix.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for the shown URL update the bar and are stored as that URL's cache
                // value.
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FILE");
                if (isCurrentItem(url)) {
                    int seekTo = intent.getIntExtra("com.selbenix.mp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormat.formatMillis(seekTo));
                    }
                    if (cacheService != null) {
                        cacheService.setItemPriority(url, seekTo);
                    }
                }
            } else if ("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen does not show the now-playing text.
            } else if ("com.selbenix.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newPlaylistIndex = intent.getIntExtra("com.selbenix.mp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to the reported index while the service plays
                // this playlist; a repeat of the current index is ignored.
                if (newPlaylistIndex != trackIndex && isPlaylistActive()) {
                    displayTrack(newPlaylistIndex);
                }
            } else if ("com.selbenix.mp3.broadcast.ERROR".equals(action)) {
                // Player errors show the ERROR label only while bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts; every branch but LOADED first checks that the URL is the shown
     * item's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbenix.mp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31151_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null&& url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // Downloaded or already cached: progress hidden, menu and label updated, and
                    // DOWNLOADED saved with the current position when the service is on this
                    // track.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.Status.DOWNLOADED);
                    saveDownloadStatus(url, CacheItem.Status.DOWNLOADED);
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // The deleted text shows for 4500 ms, then the label returns to the player's
                    // state or the cache status and the menu is refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getItemStatus(getCurrentItemUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getItemStatus(getCurrentItemUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31151_Episode.this, context.getString(
                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // The label shows CANCELLED and the download items are recomputed.
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // A non-empty error message is shown inside error_message; otherwise the
                    // generic ERROR label appears.
                    String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // The status name must match a CacheItem.Status constant for valueOf; a
                    // missing extra is ignored.
                    String statusName = intent.getStringExtra("com.selbenix.mp3.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error events for the shown URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    long progress = intent.getLongExtra("com.selbenix.mp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selbenix.mp3.extra.TOTAL_BYTES", 0);

                    // A known total shows "x of y" text and the progress bar; a total of 0 or less
                    // shows only the byte count.
                    if (total > 0) {
                        setStatusText(TimeFormat.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts are longs while ProgressBar takes ints, so both go through
                        // toKilobytes alike.
                        updateDownloadProgress(TimeFormat.toKilobytes(progress),
                                               TimeFormat.toKilobytes(total));
                    } else {
                        setStatusText(TimeFormat.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu items are recomputed on each progress event.
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    // Cancel and error both hide the progress bar and refresh the menu items.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.selbenix.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

}

/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel, delete and share it. The activity binds to AudioService and
 * AudioCacheService in onStart and registers three local broadcast receivers there, then releases
 * all of them in onStop, so service references and receivers are live only between those two
 * calls. showTrack is the central refresh: it records trackIndex, which the helpers read through
 * getCurrentUrl, then redraws texts, menus and the seek bar. Service callbacks and broadcasts for
 * the episode's URL keep the status label, play/pause buttons, seek bar and menu items in step.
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

public class Podcast31149_Episode extends AndromoActivity {
    /**
     * Posts the Runnable that restores the status label 4500 ms after this episode's cached file
     * is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached with NAVIGATION_MATERIAL.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * audioServiceBinding turns true when bindService is called, and audioServiceConnected turns
     * true when onServiceConnected receives a usable service. onStart binds only when both are
     * false, so it does not issue a second bind. onStop unbinds when either is true, because a
     * bind still waiting for its callback must be released too.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * The same pair of flags as for the audio service, guarding the cache bind in onStart and the
     * unbind in onStop. cacheServiceConnected is set even if the binder yields no service;
     * cacheService then stays null and the null checks around it skip the cache work.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloadReceiver;
    /**
     * When false, onPrepareOptionsMenu hides Download, Cancel Download and Delete, and the context
     * menu leaves out both download entries.
     */
    private static boolean downloadsEnabled;

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 before any track is shown. showTrack sets it
     * only after finding an item at the index, and onCreate restores it from the "Track" entry
     * written by onSaveInstanceState. getCurrentUrl, the menus and the broadcast filters all
     * compare against it.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Play mode used by the play button and the Play context entry. It starts as STREAM and is
     * reloaded from the preferences on every onStart, so a change made on the preferences screen
     * applies when the user comes back.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Resolved once in onCreate from the podcast activity's class name; showTrack passes it to
     * AppUtils.getActivityLabel.
     */
    int activityIndex = -1;

    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * One instance of each listener is kept, so updatePlayPauseButtons can swap the buttons area
     * between them without allocating; the play and pause buttons keep the listeners set on them
     * in onCreate.
     */
    private Podcast31149_Episode.PlayClickListener playClickListener = new Podcast31149_Episode.PlayClickListener();
    private Podcast31149_Episode.PauseClickListener pauseClickListener = new Podcast31149_Episode.PauseClickListener();

    // Toggles the visibility of the current time text on each tick.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is filled in lazily by setCurrentTime, so a tick before that finds
            // nothing to toggle and leaves timeVisible unchanged.
            if (currentTimeText != null) {
                if (timeVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so consecutive ticks alternate: a tick with the
                // flag false hides the time, and the next one shows it.
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after the blinker starts makes the current time invisible.
     */
    private boolean timeVisible;

    /**
     * Kept when applyAccentColor is asked for the themed colour but the toolbar theme attribute
     * does not resolve; otherwise replaced by the theme's contrast colour or by the colour passed
     * in.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by hideDownloadProgress and by the downloader receiver, and not cleared in
     * onStop.
     */
    private ProgressBar downloadProgress;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, NAVIGATION_MATERIAL);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31149_activity_title);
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
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager. We use it to register new intent receivers to listen
        // for broadcasted events from the audio and file download services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Podcast31149_activity_title);

        // Inflate the stub with the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no music_controls stub; the rest of onCreate then
        // works with whatever views the main layout provides, since every lookup below is
        // null-checked.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps its own id from episode_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Locate the UI commands.
        if (playButton == null) {
            // The buttons are cached in fields because updatePlayPauseButtons toggles them on
            // every state change; the null tests let either method find them first.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and the buttons area for context menus makes a long press
            // open onCreateContextMenu with the playback and download entries.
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

        if (activityIndex == -1) {
            activityIndex = AppUtils.getActivityIndex(this, "com.selbenix.mp3.Podcast31149");
        }

        // Look for a track index in the saved instance state (i.e., it's set on screen rotate).
        if (savedInstanceState != null) {
            // The restored index is drawn here only if playlist is already set; otherwise onStart
            // fetches the playlist and, seeing trackIndex other than -1, calls showTrack with it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Look for a track index in the calling intent.
        if (playlist != null && trackIndex == -1) {
            // This path runs only while no index has been restored; it refreshes playlist from
            // Podcast31149_PlaylistManager before showing the TRACK_INDEX extra, which defaults to
            // -1 when absent.
            Intent intent = getIntent();
            if (intent != null) {
                int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31149_PlaylistManager.getCurrentPlaylist();

                showTrack(indexExtra);
            }
        }

        // Create the ad view.
        ActivityTracker.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Force the volume control to apply to music channel.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the toolbar theme's contrast colour; onToolbarSwatchReady may later repaint
        // the controls with a colour taken from the toolbar swatch.
        applyAccentColor(-1);
    }

    /**
     * Apply the accent color (-1 = use themed colour) to UI controls.
     *
     * @param color the accent colour or -1 to use the themed colour
     */
    private void applyAccentColor(int color) {
        // In Java the int -1 is also opaque white (0xffffffff), so a caller passing opaque white
        // gets the themed colour rather than white.
        if (color == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // A zero resource id means the attribute did not resolve, and accentColor then keeps
            // its previous value, which on the first call is the field's initial value.
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
            }
        } else {
            accentColor = color;
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            // PorterDuff SRC_IN keeps each icon's shape and alpha but replaces its colours with
            // accentColor, so the play and pause icons are recoloured as a whole.
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accentColor) {
        // 0xffffffff is opaque white; a swatch of that value leaves toolbarColor and both header
        // backgrounds unchanged, while the accent colour below is still applied.
        if (swatchRgb != 0xffffffff) {
            toolbarColor = swatchRgb;

            LinearLayout playerHeaderLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerHeaderLayout != null) {
                playerHeaderLayout.setBackgroundColor(toolbarColor);
            }
            playerHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (playerHeaderLayout != null) {
                playerHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The accent passed with the swatch goes through applyAccentColor, so an accent of -1
        // again falls back to the themed colour.
        applyAccentColor(accentColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get the current playlist. This can still leave the playlist null.
            playlist = Podcast31149_PlaylistManager.getCurrentPlaylist();
        }

        // A track index restored from saved state wins over the intent extra; the intent is read
        // only while trackIndex is still -1.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (indexExtra != -1) {
                        showTrack(indexExtra);
                    }
                }
            }
        }

        // Reload the default play mode, it may have been changed in the preferences.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it's not bound to this activity already.
        if (!audioServiceConnected && !audioServiceBinding) {
            // Set before bindService so onStop unbinds even if onServiceConnected has not arrived
            // yet; audioServiceConnected is set only in that callback.
            audioServiceBinding = true;

            // Send an explicit intent to get a reference to the audio service.
            Intent startIntent = new Intent("com.selbenix.mp3.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The value 2 is also what startPlayback writes into audioService.playerType, what the
            // service connection compares with getPlayerType, and what the STATE_CHANGED receiver
            // requires, so these uses must change together.
            startIntent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running; the reference arrives
            // later in audioConnection.onServiceConnected, so audioService is still null for the
            // rest of this method when no earlier connection exists.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service if it's not bound to this activity already.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            // Send an explicit intent to get a reference to the file cache service.
            Intent startIntent = new Intent("com.selbenix.mp3.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is both started and bound: as a started service it is not
            // destroyed when onStop unbinds. BIND_IMPORTANT raises the bound service to the
            // importance of this activity while the binding lasts.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            // When the cache service is already connected, onServiceConnected does not run again,
            // so the same switchCache and loadAndMerge pair it performs is repeated here, in the
            // same order.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast31149_cache.dat");
        }

        // Register the local broadcast receiver if it isn't registered already.
        if (audioReceiver == null) {
            // A null receiver field means that receiver is not registered; onStop unregisters and
            // nulls each of the three, so each onStart registers a fresh set and none is
            // registered twice.
            final IntentFilter filter = new IntentFilter("com.selbenix.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbenix.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast31149_Episode.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the local (download) broadcast receiver if it isn't registered already.
        if (downloadReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selbenix.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new Podcast31149_Episode.FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Register the local cache broadcast receiver if it isn't registered already.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast31149_Episode.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // If audioService is still null, updateSeekBar only looks up the seek bar;
        // onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, read the new
            // extras instead of the launch intent.
            setIntent(intent);

            // A null playlist from the manager keeps the one already held, so the new index is
            // looked up in the old playlist.
            Playlist newPlaylist = Podcast31149_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (indexExtra != -1) {
                showTrack(indexExtra);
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

        // Called before cacheService is cleared below, so it receives the bound service when there
        // is one.
        AudioCacheService.requestSave(this, cacheService);

        // Un-bind from the audio service.
        if (audioServiceConnected || audioServiceBinding) {
            // Unbinding while the bind is still pending is needed as well, since bindService has
            // already registered the connection.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null; // release reference
        }

        // Un-bind from the cache service.
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null; // release reference
        }

        // Unregister our broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two views are dropped so they are looked up afresh when the activity returns;
        // updateSeekBar, getSeekBar and showCacheStatus reload them on demand, and progressUpdater
        // stops rescheduling while seekBar is null.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again when the base class reports a delayed ad load, into the
        // same contentAdLayout used in onCreate.
        ActivityTracker.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The "Track" key must match the one read in onCreate; -1 is stored when no track has been
        // shown, which onStart treats as no restored index.
        super.onSaveInstanceState(savedInstanceState);

        // Save values for state.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four item references taken below let updateGotoItemVisibility and
        // updateDownloadMenuItems change visibility later without rebuilding the menu; they belong
        // to the menu inflated here and are replaced whenever it is recreated.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Locate menu items whose visibility can be toggled.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled false removes Share from the menu entirely; true pins it as an always-shown
        // action with the share icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only show the "Go to Current Track" item if the current track is not this track.
        if (gotoCurrentTrackItem != null) {
            // Go to Current Track shows only when the service holds the same playlist and the
            // playlist's current index is set and differs from the shown track, e.g. current index
            // 4 while index 2 is shown; with no playlist or no bound service it is hidden.
            if (playlist != null && audioService != null) {
                final boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(playlistMatch &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Show "Download", "Cancel Download" or "Delete" depending on the selected item.
        if (downloadsEnabled && cacheService != null && playlist != null) {

            final String currentUrlOrFile = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote items that are not in the cache can be downloaded.
            final boolean downloadable = (audioItem != null &&
                    audioItem.isRemote() &&
                    !cacheService.isItemReady(currentUrlOrFile));

            if (downloadItem != null) {
                // Download needs a remote, uncached item whose status allows a new download (not
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING); Cancel needs the same item to be
                // queued or downloading, so the two are never visible together here. Delete needs
                // a remote item already ready in the cache.
                downloadItem.setVisible(downloadable && canStartDownload(currentUrlOrFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrlOrFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isItemReady(getCurrentUrl()));
            }
        } else {
            // Hide all download items.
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
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancel has no fallback: without a bound cache service the selection is
                    // consumed and nothing is sent.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUrl());
                } else {
                    // Without a bound cache service the request goes out as a DELETE action intent
                    // with the URL in FROM_URI; startService also starts the cache service if it
                    // is not running.
                    Intent cacheDeleteIntent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheDeleteIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentUrl());
                    startService(cacheDeleteIntent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    // The same fallback as Delete, a DOWNLOAD action with AUTOPLAY false, matching
                    // the false passed to downloadFile on the bound path.
                    Intent cacheDownloadIntent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentUrl());
                    cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    startService(cacheDownloadIntent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's own current index is used; -1 means nothing is current, which
                    // gives a toast instead of a jump.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Show an error message.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. It seeks the service to 0
                // and stores 0 as the current item's priority, the value this class reads back as
                // the saved position, so a later visit starts at the beginning too.
                if (isServicePlayingPlaylist()) {
                    // Rewind to start of the track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemPriority(audioItem.uri, 0);
                        }
                    }

                    // Update the seek bar with the new position, if needed.
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        // The bar is reset only if the service's track is the one shown; rewinding
                        // another track of the same playlist leaves this screen's bar alone.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
                // Share the current track.
                String shareText = "";
                // Without a playlist the activity title is shared as it is.
                String title = (getTitle().toString());

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Format: "Title (artist, album, date) url"
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean artistValid = (artist != null && artist.length() > 0);
                        boolean albumValid = (album != null && album.length() > 0);
                        boolean dateValid = (date != null && date.length() > 0);

                        // Example: title "Ep 5" with artist "A", album "B" and a parseable date
                        // gives "Ep 5 (A, B, <short date>)"; with only an album it gives "Ep 5
                        // (B)"; with no artist, album or date the title stays bare. An unparseable
                        // date is dropped, and when it was the only detail the result is "Ep 5
                        // ()".
                        if (artistValid || albumValid || dateValid) {
                            String details = trackTitle + " (";
                            if (artistValid) {
                                details += artist;
                                if (albumValid) {
                                    details += ", " + album;
                                }
                                if (dateValid) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (albumValid) {
                                details += album;
                                if (dateValid) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (dateValid) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle = details + ")";
                        }
                        // The item's uri follows after one space, so the shared line ends with the
                        // link or file path.
                        shareText = trackTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // listening_to is a format string that receives the composed title as its
                // argument.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            case R.id.stop:
                // Stop is sent as a STOP action intent and only when the service holds this
                // playlist, so playback of another playlist keeps running.
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.selbenix.mp3.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Add an item to the context menu if the specified item does not exist
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // An id already in the menu is left as it is, so each id appears at most once whatever the
        // branches below request.
        MenuItem item = menu.findItem(id);

        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        // Amend the menu, appropriately.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both a bound cache service and a playlist no entries are added here, only the
        // header title.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote and not yet ready in the cache: download, cancel and stream entries as the
            // cache status allows, plus pause and stop when the service is on this track. Local or
            // cached items go to the branches below, which offer Play instead.
            if (item != null && item.isRemote() && !cacheService.isItemReady(getCurrentUrl())) {
                // This item is remote and the cache does not have a file for it.
                if (downloadsEnabled && canStartDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String url = getCurrentUrl();
                CacheItem.Status currentStatus = null;
                if (cacheService != null) {
                    currentStatus = cacheService.getItemStatus(url);
                }
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused; a queued or cancelled item can still be streamed.
                boolean canStream = (cacheService != null &&
                        currentStatus != CacheItem.Status.STREAMING &&
                        currentStatus != CacheItem.Status.DOWNLOADING &&
                        currentStatus != CacheItem.Status.DOWNLOADED &&
                        currentStatus != CacheItem.Status.PLAYING &&
                        currentStatus != CacheItem.Status.PAUSED);

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause appears only while the service is playing this track; Stop also appears
                // while it is paused on it.
                if (isThisTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                // Only hide the Play item if this track is already playing.
                if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isThisTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Only hide the Play item if this track is already playing.
                if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                    // The audio service is not bound in this branch, so isThisTrackPlaying is
                    // false and the right side of the || is never evaluated; Play is always
                    // offered here.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Allow track to be rewound if it has been advanced.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // A bar at position 0 has nothing to rewind, so the entry is left out.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Offer to delete the file if it is downloaded.
            if (cacheService.isItemReady(getCurrentUrl())) {
                // Delete depends only on the cache reporting the file ready, so it can appear for
                // local and cached items alike.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download the episode and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a new request code from
                        // RequestCodes.next, so its PendingIntent is not matched to an earlier one
                        // whose intent differs only in extras.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast31149.createAutoplayIntent(this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);

                        if (cacheService != null) {
                            cacheService.downloadFileAutoplay(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            // Fallback without a bound cache service: the same request as a
                            // DOWNLOAD action with AUTOPLAY true and the PendingIntent passed as
                            // an extra.
                            Intent cacheDownloadIntent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentUrl());
                            cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", true);
                            cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheDownloadIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download the episode.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent cacheDownloadIntent = new Intent("com.selbenix.mp3.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentUrl());
                    cacheDownloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    startService(cacheDownloadIntent);
                }
                break;

            case 13:
                // Cancel the download.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;

            // Stream ignores the preferred play mode and forces PlayMode.STREAM, so an uncached
            // remote item plays from the network instead of being downloaded first.
            case 14:
                // Start streaming the current track.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;

            // Uses the preferred mode loaded in onStart, exactly as the play button does.
            case 15:
                // Start/resume the current track.
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause playback.
                if (isThisTrackPlaying()) {
                    pausePlayback();
                }
                break;

            case 17:
                // Stop playback.
                if (isServicePlayingPlaylist()) {
                    // Like the options-menu Stop, it goes through a STOP action intent and only
                    // when the service holds this playlist.
                    Intent stopIntent = new Intent("com.selbenix.mp3.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                break;

            case 18:
                // Rewind to start of the track.
                if (isServicePlayingPlaylist()) {
                    // The same steps as the Rewind options item; keep the two in step when
                    // changing either.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setItemPriority(audioItem.uri, 0);
                        }
                    }

                    // Update the seek bar with the new position, if needed.
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 19:
                // Delete the file associated with the track from cache.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUrl());
                } else {
                    // The same DELETE fallback as the options-menu Delete when no cache service is
                    // bound.
                    Intent cacheDeleteIntent = new Intent("com.selbenix.mp3.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheDeleteIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", getCurrentUrl());
                    startService(cacheDeleteIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled id returns true so the base class does not see it; unknown ids go to
        // super.
        return true;
    }

    /**
     * Caches the seek bar in the field; callers then read seekBar directly, relying on this lookup
     * having run.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns true if the audio service is bound and uses this playlist.
     *
     * @return true if the audio service is bound and uses this playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Compares playlists only; the service may be on any track of it, and its play state is
        // not checked.
        return (audioService != null &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        );
    }

    /**
     * Returns true if the current track in the playlist is the one being displayed in this activity.
     *
     * @return true if the current track in the playlist is the one being displayed.
     */
    private boolean isCurrentTrack() {
        // Uses the playlist's own current index, so it needs no bound service; e.g. current index
        // 3 with shown index 3 gives true.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns true if the track being shown is the track of the audio service.
     *
     * @return true if the track being shown and the track of the service is the same.
     */
    private boolean isThisTrackPlaying() {
        // The service's state is not checked: the result is true whenever the service holds this
        // playlist with currentIndex equal to trackIndex, even when paused or stopped, so callers
        // add isPlaying or isPaused where they need them.
        return (audioService != null &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex)
        );
    }

    /**
     * Returns true if the file is not queued, being downloaded, downloaded or playing.
     *
     * @param url URL or local file name.
     * @return true if this track can be downloaded.
     */
    private boolean canStartDownload(String url) {
        if (cacheService == null) {
            return false;
        }

        // Any status other than the four listed, such as NONE, CANCELLED or ERROR, allows a new
        // download; without a bound cache service the answer is false.
        CacheItem.Status cacheStatus = cacheService.getItemStatus(url);
        return (cacheStatus != CacheItem.Status.QUEUED &&
                cacheStatus != CacheItem.Status.DOWNLOADING &&
                cacheStatus != CacheItem.Status.DOWNLOADED &&
                cacheStatus != CacheItem.Status.PLAYING);
    }

    /**
     * Returns true if the file is currently being downloaded.
     *
     * @param url URL or local file name.
     * @return true if currently being downloaded
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        // A queued item gives false here; only an active download counts.
        return cacheService.getItemStatus(url) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Returns true if the file is currently being downloaded or is in the download queue.
     *
     * @param url URL or local file name.
     * @return true if queued or currently being downloaded.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getItemStatus(url);
        // True for QUEUED as well as DOWNLOADING, which is what lets Cancel appear before the
        // transfer has begun.
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Pause playback.
     */
    private void pausePlayback() {
        // The condition repeats isThisTrackPlaying, so pausing from a screen that shows another
        // track does nothing. The cache is marked PAUSED before the PAUSE action is sent to the
        // service.
        if (audioService != null &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
            }

            Intent pauseIntent = new Intent("com.selbenix.mp3.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the seek bar position, or 0 if there is no seek bar.
     *
     * @return the seek bar position or 0.
     */
    private int getSeekPosition() {
        // The bar holds milliseconds, so its progress is used directly as the seek target, whether
        // it came from a drag, a restored cached position or service updates.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Starts or resumes playback of the track. If the track has to be downloaded and
     * it can't be, a message is shown.
     *
     * @param mode The play mode to use for a remote file that is not in the cache.
     */
    private void startPlayback(PlayMode mode) {
        // Decision order: local or asset items play at once; remote items that are not
        // streaming-only play from the cache when ready, stream when mode is STREAM, or else
        // request a download if the status allows one. A null playlist or an invalid index does
        // nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item;
            int seekTo;

            if (audioService != null) {
                // The PLAY intent carries only an index, so a bound service is first given this
                // playlist, player type 2 and play-on-ready before the intent reaches it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }

            item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    Intent playIntent = new Intent("com.selbenix.mp3.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    playIntent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                    // The start position comes from the bar and is also stored as the item's
                    // priority, the value restoreCachedPosition reads back; e.g. a bar at 90000
                    // starts playback 90 seconds in, and reopening the episode restores 90000.
                    seekTo = getSeekPosition();
                    playIntent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setItemPriority(item.uri, seekTo);
                    }

                    // The label is set before the service reports any state, so the screen shows
                    // PLAYING at once; later STATE_CHANGED broadcasts overwrite it.
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAudioService(playIntent);
                    return;
                } else if (!item.isStreamingOnly() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isItemReady(item.uri)) {
                            // Already in the cache, play from the cache.
                            Intent playIntent = new Intent("com.selbenix.mp3.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                            seekTo = getSeekPosition();
                            playIntent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                            cacheService.setItemPriority(item.uri, seekTo);

                            // If the service is already streaming this same URL, the label stays
                            // STREAMING even though the cache now reports the file ready.
                            if (audioService != null &&
                                    isCurrentUrl(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                showCacheStatus(CacheItem.Status.STREAMING);
                            } else {
                                showCacheStatus(CacheItem.Status.PLAYING);
                            }
                            startAudioService(playIntent);
                            return;
                        } else if (mode == PlayMode.STREAM) {
                            // Stream mode: play the file from the network.
                            Intent playIntent = new Intent("com.selbenix.mp3.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("com.selbenix.mp3.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 2);
                            seekTo = getSeekPosition();
                            playIntent.putExtra("com.selbenix.mp3.extra.SEEK_TO", seekTo);
                            cacheService.setItemPriority(item.uri, seekTo);

                            // Conversely, a service already playing this URL from the cache keeps
                            // the PLAYING label in stream mode.
                            if (audioService != null &&
                                    isCurrentUrl(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCached()) {
                                showCacheStatus(CacheItem.Status.PLAYING);
                            } else {
                                showCacheStatus(CacheItem.Status.STREAMING);
                            }
                            startAudioService(playIntent);
                            return;
                        } else if (canStartDownload(item.uri)) {
                            // An empty or null uri falls through to the return without any
                            // message.
                            final String urlOrLocalFile = item.uri;
                            if (urlOrLocalFile != null && urlOrLocalFile.length() > 0) {
                                // Storage is checked before the position is recorded and the
                                // download requested; without it only the toast is shown.
                                if (CacheSettings.isStorageAvailable()) {
                                    // Remember the current position.
                                    cacheService.setItemPriority(item.uri, getSeekPosition());

                                    // Download and play when done.
                                    if (!cacheService.downloadFile(urlOrLocalFile, true)) {
                                        // downloadFile returns false when the download could not
                                        // be started, which is reported with this toast.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                    } else {
                        // The file cache service is not available.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the URL or local file of the currently selected track in the playlist.
     *
     * @return The URL or local file of the currently selected track in the playlist or empty string.
     */
    private String getCurrentUrl() {
        // An empty string stands for no track; callers pass it on to the cache service, and
        // isCurrentUrl refuses to match it.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            return audioItem != null ? audioItem.uri : "";
        } else {
            return "";
        }
    }

    /**
     * Returns true if url or local file matches the current track.
     *
     * @param url URL or local file name.
     * @return true if url or local file matches the current track.
     */
    private boolean isCurrentUrl(String url) {
        // Empty and null URLs never match, so a broadcast with a missing URL extra cannot be taken
        // for the shown track even when getCurrentUrl is empty too.
        return url != null
                && url.length() > 0
                && url.equals(getCurrentUrl());
    }

    /**
     * Show the cache status of this track.
     *
     * @param status One of the CacheItem.Status enums (e.g., CacheItem.Status.PLAYING);
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the label; any other status shows its own text from
            // CacheItem.Status.getLabel.
            if (status == CacheItem.Status.STOPPED ||
                    status == CacheItem.Status.READY) {
                // No status text to show.
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns the cached state of this URL.
     *
     * @param url URL or local file of the item.
     * @return One of the CacheItem.Status enums (e.g., CacheItem.Status.PLAYING) or
     * CacheItem.Status.NONE.
     */
    private CacheItem.Status getCacheState(String url) {
        // NONE is returned while the cache service is unbound, which showTrack treats as not
        // downloading.
        if (cacheService != null) {
            return cacheService.getItemStatus(url);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    /**
     * Show the specified text in the status text view.
     *
     * @param message Text to show.
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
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
     * Update the UI with the specified track (index) details.
     *
     * @param trackIndex Index of the track.
     */
    private void showTrack(int trackIndex) {
        // Returns without touching trackIndex if there is no playlist or no item at the index, so
        // such an index leaves the previous track on screen.
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        // Set before any helper runs, since getCurrentUrl, the menu updates and syncWithService
        // all read trackIndex.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String dateText = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(audioItem.date);
            Date now = new Date();

            if (parsedDate != null) {
                // The date is shown relative to now with minute resolution, abbreviated month and
                // relative words; a feed date that DateParser cannot read is shown as the raw
                // string.
                dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                // If the date could not be parsed, at least show the string from the feed.
                dateText = audioItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // x_of_y gets the one-based position and the playlist size, e.g. index 2 in a playlist
            // of 10 passes 3 and 10.
            String trackCount = getString(R.string.x_of_y,
                    (this.trackIndex + 1),
                    playlist.size());
            if (textView != null) {
                textView.setText(trackCount);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        // An empty date hides the date line instead of leaving a blank row.
        if (dateText == null || dateText.length() <= 0) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null) {
                textView.setText(description);
            } else {
                // A null description shows the no_description text; an empty string is shown as it
                // is.
                textView.setText(getString(R.string.no_description));
            }
        }

        // Hide podcast artist if it's empty
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistHeadingLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artistName = "";

        if (artistName.length() > 0) {
            // Podcast artist.
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            // Unknown artist.
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update the cached/playing status text.
        updateCacheStatus(audioItem.uri);

        // Hide the download progress bar if not downloading.
        if (getCacheState(audioItem.uri) != CacheItem.Status.DOWNLOADING) {
            // The progress bar is hidden unless the cache says this item is downloading, so
            // switching tracks does not leave another episode's progress on screen; downloader
            // PROGRESS broadcasts show it again.
            hideDownloadProgress();
        }

        // Set the total time text view and seek bar, if the duration is known.
        int totalTime = audioItem.duration;
        // Durations are in seconds and the bar works in milliseconds, so 1800 seconds gives a max
        // of 1,800,000; a duration of 0 leaves the max and the total time text as they were.
        if (totalTime > 0) {
            setTotalTime(TimeFormat.formatSeconds(totalTime));

            if (getSeekBar() != null) {
                seekBar.setMax(totalTime * 1000);
            }
        }

        // Restored once the bar has its max, so the saved position is not clipped to the old one.
        restoreCachedPosition(audioItem.uri);

        // These run after the views are filled so they see the new trackIndex; syncWithService may
        // overwrite the cache label set above with one taken from the service's state.
        updateGotoItemVisibility();
        updateDownloadMenuItems();

        syncWithService();
        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(AppUtils.getActivityLabel(this, activityIndex)).append(")");
    }

    /**
     * Make the <em>Go to Current Track</em> menu item visible iff the audio service is playing
     * from this playlist and the current track is not the same; otherwise, hide it.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            // Visible only when the service is bound and holds this playlist and the playlist's
            // current track differs from the shown one.
            boolean gotoVisible = (audioService != null &&
                    trackIndex != -1 &&
                    isServicePlayingPlaylist() &&
                    !isCurrentTrack());
            // The menu is invalidated only on an actual change, so repeated calls with the same
            // result do not rebuild it.
            if (currentVisible != gotoVisible) {
                gotoCurrentTrackItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        // Changes are gathered so the menu is invalidated at most once per call, however many
        // items changed.
        boolean needsInvalidated = false;

        if (cacheService != null && playlist != null) {
            final String currentUrlOrFile = getCurrentUrl();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote items that are not in the cache can be downloaded.
            final boolean downloadable = (audioItem != null &&
                    audioItem.isRemote() &&
                    !cacheService.isItemReady(currentUrlOrFile));

            // Update the *Download* menu item visibility.
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean downloadShow = downloadable && canStartDownload(currentUrlOrFile);
                if (downloadVisible != downloadShow) {
                    downloadItem.setVisible(downloadShow);
                    needsInvalidated = true;
                }
            }

            // Update the *Cancel Download* menu item visibility.
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                // Cancel Download here follows isDownloading, so it stays hidden while the item is
                // only queued.
                boolean cancelDownloadShow = (downloadable && isDownloading(currentUrlOrFile));
                if (cancelDownloadVisible != cancelDownloadShow) {
                    cancelDownloadItem.setVisible(cancelDownloadShow);
                    needsInvalidated = true;
                }
            }

            // Update the *Delete* menu item visibility.
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean deleteShow = (audioItem != null && audioItem.isRemote() && cacheService.isItemReady(getCurrentUrl()));
                if (deleteVisible != deleteShow) {
                    deleteItem.setVisible(deleteShow);
                    needsInvalidated = true;
                }
            }
        } else {
            // Hide all items.
            if (downloadItem != null && downloadItem.isVisible()) {
                // Without a bound cache service or a playlist all three items are hidden, and the
                // menu is invalidated only if one of them was visible.
                downloadItem.setVisible(false);
                needsInvalidated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidated = true;
            }
        }

        if (needsInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cached state of the file, or the default state if the cache has none.
     *
     * @param defaultState The default state to use if the file cache doesn't know about it.
     * @param fileUrl      URL or local file.
     * @return The cached state of the file or the default state.
     */
    private CacheItem.Status getStateOrDefault(String fileUrl, CacheItem.Status defaultState) {
        // Example: a cache status of NONE, or an unbound cache service, yields the default, so a
        // playing track with no cache entry still shows PLAYING.
        CacheItem.Status cacheStatus = CacheItem.Status.NONE;

        if (cacheService != null) {
            cacheStatus = cacheService.getItemStatus(fileUrl);
        }

        return (cacheStatus != CacheItem.Status.NONE ? cacheStatus : defaultState);
    }

    /**
     * Synchronizes the UI with the state of the audio service.
     */
    private void syncWithService() {
        // Reads the bound service's state once and applies the same reactions as the STATE_CHANGED
        // broadcast handler; nothing happens while the audio service is unbound.
        AudioService.State serviceState;

        // Sync the play/pause button.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            serviceState = audioService.getState();
            if (serviceState == AudioService.State.Playing) {
                updateSeekBar();
                startBlink();
                showCacheStatus(getStateOrDefault(getCurrentUrl(), CacheItem.Status.PLAYING));
            } else if (serviceState == AudioService.State.Paused) {
                stopBlink();
                showCacheStatus(CacheItem.Status.PAUSED);
            } else if (serviceState == AudioService.State.Stopped) {
                resetProgress();
                startBlink();
                showCacheStatus(getStateOrDefault(getCurrentUrl(), CacheItem.Status.STOPPED));
            } else if (serviceState == AudioService.State.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // The buffering text is only for remote items the cache does not hold, or
                        // any remote item while the cache service is unbound; other items keep
                        // their current label while preparing.
                        if (cacheService == null || !cacheService.isItemReady(item.uri)) {
                            // Show buffering status for remote episodes that are not cached.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the status label based on the cache.
     *
     * @param fileUrl URL or local file of the item.
     */
    private void updateCacheStatus(String fileUrl) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getItemStatus(fileUrl));
        }
    }

    /**
     * Restore the saved playback position from the cache.
     *
     * @param fileUrl URL or local file of the item.
     */
    private void restoreCachedPosition(String fileUrl) {
        // The cache item's priority holds the last playback position in milliseconds; a priority
        // of 0 or less leaves the bar as it is.
        if (cacheService != null) {
            // Restore the last playback (seek) position based on the item priority.
            final int priority = cacheService.getItemPriority(fileUrl);
            // Example: a priority of 90000 with the bar's max still at the ProgressBar default of
            // 100 raises the max to 90000 first, because setProgress clamps to the max.
            if (priority > 0 && getSeekBar() != null) {
                // A bar with no duration-based max keeps its default, which must not clip it.
                if (seekBar.getMax() < priority) seekBar.setMax(priority);
                seekBar.setProgress(priority);
                setCurrentTime(TimeFormat.formatMillis(priority));
            }
        }
    }

    /**
     * Resets the time position and the seek bar.
     */
    private void resetProgress() {
        // Performs the same lazy lookup as getSeekBar; the time label is reset even when no seek
        // bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        int totalMilliseconds;

        // The seek bar is looked up again on every call, replacing any cached reference, so a call
        // after onStop has nulled it works again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            // trackMatches also drives the buttons at the end of this method, so the pause button
            // shows only while the service plays the track on this screen.
            final boolean trackMatches = (playlistMatches && audioService.currentIndex == trackIndex);

            // Live values from the service are used only when it is prepared and on this track;
            // otherwise the bar shows the cached position for this item, or 0.
            if (audioService.isPrepared() && trackMatches) {
                // Sync the total duration and the position with the service.
                totalMilliseconds = audioService.getDuration();
                // The service duration is in milliseconds and replaces the seconds-based max from
                // showTrack, e.g. 1,800,000 for a 30-minute episode.
                seekBar.setMax(totalMilliseconds);

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Also sync the total time.
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTime(TimeFormat.formatMillis(totalDuration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // The first progress update is posted one second later on the bar's message
                    // queue; progressUpdater then reschedules itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && item != null) {
                    // Restore the last playback (seek) position based on the item priority.
                    final int priority = cacheService.getItemPriority(item.uri);
                    if (priority > 0 && getSeekBar() != null) {
                        // A bar with no duration-based max keeps its default, which must not clip it.
                        if (seekBar.getMax() < priority) seekBar.setMax(priority);
                        seekBar.setProgress(priority);
                        setCurrentTime(TimeFormat.formatMillis(priority));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Reset the progress.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the old one on each call; only changes marked fromUser act,
            // so the setProgress calls made by this class, the updater and the broadcasts never
            // seek the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    audioService.currentIndex == trackIndex) {
                                // The service is seeked only when it is on this track; for other
                                // tracks the drag is only stored as the item's priority, so the
                                // next play of this episode starts there. Without a bound audio
                                // service a drag is neither applied nor stored.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.formatMillis(progress));

                            if (cacheService != null) {
                                cacheService.setItemPriority(getCurrentUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // If we're playing and the track currently playing is the one selected, mimic the service state for display.
            updatePlayPauseButtons((audioService.isPlaying() && trackMatches));
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the bar is gone, the service is unbound, or the service is
            // neither playing nor paused; a paused service gets one more update but no reschedule.
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                // Only update the seek bar if the service is on the track shown.
                boolean updateSeekBarVisuals = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.currentIndex == trackIndex);

                if (updateSeekBarVisuals) {
                    // A position of 0 or less shows 0:00 and an empty bar.
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Show the play or the pause button and set the click listener of the button area.
     *
     * @param playing True if playing (show pause button); false (show play).
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            // Tapping the buttons area does what the visible button does. Example: playing true
            // hides play, shows pause and sets pauseClickListener on the area, so a tap pauses.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the formatted total time.
     *
     * @param text The formatted total time.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Set the formatted current time.
     *
     * @param text The formatted current time.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Start the audio service using the specified intent; bind to it if it's not bound yet. If it's
     * bound, update the UI with the state from it.
     *
     * @param intent The intent to use to start the service.
     */
    private void startAudioService(Intent intent) {
        // Starting the service first keeps it alive on its own after the activity unbinds; the
        // same intent is then used to bind if no connection exists yet.
        startService(intent);

        // Bind to the audio service if it's not bound to this activity yet.
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // If we're already bound, refresh the current progress directly.
            updateSeekBar();
        }
    }

    /**
     * Defines callbacks for AudioService binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose service reference yields the AudioService;
            // a null result leaves audioServiceConnected false and the binding flag set, so onStop
            // still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService == null) {
                // If it was not properly connected, ignore.
                return;
            }

            audioServiceConnected = true;

            updateSeekBar();

            // A service with no playlist or an empty one takes this one. A service on the same
            // playlist lends its own instance, which this activity uses from then on. A service on
            // another playlist keeps it while playing, preparing or paused, and takes this one
            // otherwise.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else {
                        // If it's playing, preparing to play or paused, leave it. Otherwise, update it to the one being shown.
                        AudioService.State serviceState = audioServicePlaylist.state;
                        if (serviceState != AudioService.State.Playing &&
                                serviceState != AudioService.State.Preparing &&
                                serviceState != AudioService.State.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is rebuilt so Go to Current Track reflects the service that is now
                // available.
                supportInvalidateOptionsMenu();

                // Blinking stops when the service is paused on the displayed track, as
                // syncWithService does for the Paused state.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.State.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        // The service is paused on the track being displayed.
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if it was set with player type 2 and names this class, exactly or by containing
                // its activityClassHint, and then shows the service's current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // If the service's playlist belongs to this activity, use it.
                    String activityClassName = Podcast31149_Episode.this.getClass().getName();
                    if (activityClassName.equals(audioServicePlaylist.activityClassName)
                            || activityClassName.contains(audioServicePlaylist.activityClassHint)) {
                        // Update the playlist and its references.
                        playlist = audioServicePlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connected flag and reference are cleared: the binding itself stays active
            // with the system, and audioServiceBinding keeps its value, so onStop can still
            // unbind.
            audioServiceConnected = false;
            audioService = null; // release reference
        }
    };

    /**
     * Defines callbacks for AudioCacheService binding, passed to bindService().
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Marked connected even when the reference is null, which stops onStart from binding
            // again until onStop clears the flags.
            cacheServiceConnected = true;

            if (cacheService != null) {
                // The same calls as in onStart's already-connected branch; then the shown item's
                // label and saved position are refreshed.
                cacheService.switchCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast31149_cache.dat");

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // Do not restore the position if the service is on this track.
                        boolean isUpdateNeeded = true;

                        if (audioService != null) {
                            // When the service is on this very track, the live position from the
                            // audio service takes precedence over the stored one.
                            isUpdateNeeded = !(playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex);
                        }

                        if (isUpdateNeeded) {
                            restoreCachedPosition(audioItem.uri);
                        }
                    }

                    // Update menus related to downloads.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            cacheService = null; // release reference
        }
    };

    private void stopBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Blinking starts only once the current time view has been found, and the view is made visible
     * right after starting.
     */
    private void startBlink() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Click listener to start or resume the current track.
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Start/resume the current track.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    // Click listener to pause the current track.
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pause the current track.
            pausePlayback();
        }
    }

    /**
     * Receives the broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selbenix.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String statusMessage = intent.getStringExtra("com.selbenix.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.selbenix.mp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.selbenix.mp3.extra.CURRENT_ITEM");

                // Accept only podcast updates for the track shown in this activity.
                final boolean acceptUpdate = (playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())
                );

                // Only player type 2 broadcasts about this playlist's current item, while that
                // item is the one shown, change the buttons and labels. Any other STATE_CHANGED
                // resets this screen to not playing, e.g. a different player starting elsewhere
                // sets this bar back to 0:00.
                if (acceptUpdate) {
                    // Enum.valueOf needs the STATE extra to name an AudioService.State constant
                    // exactly; a null or unknown name throws.
                    AudioService.State state = AudioService.State.valueOf(statusMessage);
                    boolean playing = (state == AudioService.State.Playing);

                    updatePlayPauseButtons(playing);

                    if (state == AudioService.State.Playing) {
                        updateSeekBar();
                        startBlink();
                        showCacheStatus(getStateOrDefault(getCurrentUrl(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetProgress();
                        startBlink();
                        showCacheStatus(getStateOrDefault(getCurrentUrl(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem activityItem = playlist.getItem(trackIndex);
                            if (activityItem != null && activityItem.isRemote()) {
                                if (cacheService == null ||
                                        !cacheService.isItemReady(activityItem.uri)) {
                                    // Show buffering status for remote episodes that are not cached.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The Go to item is refreshed only when playback starts, which is when the
                    // service's track can have moved.
                    if (AudioService.State.valueOf(statusMessage) == AudioService.State.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.selbenix.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.selbenix.mp3.extra.FILE");

                // Position broadcasts for other files are ignored; for this file the bar, the time
                // and the cached priority move together, so reopening the screen restores the last
                // reported position.
                if (isCurrentUrl(url)) {
                    int currentPosition = intent.getIntExtra("com.selbenix.mp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.formatMillis(currentPosition));
                    }
                    // Remember the position in the cache.
                    if (cacheService != null) {
                        cacheService.setItemPriority(url, currentPosition);
                    }
                }
            } else if ("com.selbenix.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown here.
            } else if ("com.selbenix.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Change the track.
                int audioIndex = intent.getIntExtra("com.selbenix.mp3.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track while the service plays this
                // playlist. showTrack ignores an index whose item is null, including the -1
                // default for a missing extra.
                if (audioIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(audioIndex);
                }
            } else if ("com.selbenix.mp3.broadcast.ERROR".equals(action)) {
                // An error is shown only while the audio service is bound, whichever track it
                // concerns.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the audio file cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selbenix.mp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // LOADED matters only for the two cache files this activity switches to and
                // merges; other files are ignored.
                if (cacheFile != null &&
                        (cacheFile.equals("audio_cache.dat") ||
                                cacheFile.equals("Podcast31149_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                // For this episode: hide the progress bar, refresh the menu items, show DOWNLOADED
                // and record that status in the cache.
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    // Update the status.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.Status.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        if (isThisTrackPlaying()) {
                            final int position = audioService.getPosition();
                            // Store the position with the status if the service reports one.
                            if (position != -1) {
                                // A position of -1 from the service means none is available, so
                                // only the status is written; otherwise status and live position
                                // are written in one call.
                                cacheService.setItemStatusWithPriority(
                                        urlOrLocalFile,
                                        position,
                                        CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setItemStatus(urlOrLocalFile, CacheItem.Status.DOWNLOADED);
                            }
                        } else {
                            cacheService.setItemStatus(urlOrLocalFile, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.DELETED".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {

                    // The deleted text stays for 4500 ms; the posted Runnable then shows the label
                    // for the service's or cache's current state and refreshes the download items.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the status label after a while.
                                if (audioService != null) {
                                    // Playback state takes precedence over the cache status when
                                    // the label is restored.
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getItemStatus(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getItemStatus(getCurrentUrl()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    // Inform the user that the downloaded file was deleted.
                    Toast.makeText(Podcast31149_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);

                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    // Show the error message to the user if it's supplied with the intent.
                    String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    // A non-empty message supplied with the broadcast is shown through the
                    // error_message format; otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FILE");

                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    // STATUS_CHANGE carries its URL in the FILE extra, not in FROM_URI like the
                    // other cache broadcasts.
                    String statusName = intent.getStringExtra("com.selbenix.mp3.extra.STATUS");

                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheItem.Status constant,
                        // or valueOf throws.
                        showCacheStatus(CacheItem.Status.valueOf(statusName));

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.selbenix.mp3.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.selbenix.mp3.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows downloaded and total sizes, and the bar
                    // is fed the int values from TimeFormat.toKilobytes because ProgressBar takes
                    // ints while byte counts are long. The bar hides once downloaded equals total.
                    if (totalSize > 0) {
                        setStatusText(TimeFormat.formatProgress(context,
                                progress,
                                totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update the download progress bar.
                        int downloadedKilobytes = TimeFormat.toKilobytes(progress);
                        int totalKilobytes = TimeFormat.toKilobytes(totalSize);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKilobytes);
                            downloadProgress.setProgress(downloadedKilobytes);

                            downloadProgress.setVisibility(downloadedKilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A total of 0 or less means the size is unknown: only the downloaded
                        // amount is shown and the bar is left as it is.
                        setStatusText(TimeFormat.formatBytes(context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The menu items are refreshed on each progress broadcast so Download and
                    // Cancel follow the cache status.
                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);

                    // Cancel and error both hide the bar, which otherwise would stay at its last
                    // value.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.selbenix.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlOrLocalFile = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (urlOrLocalFile != null &&
                        urlOrLocalFile.length() > 0 &&
                        urlOrLocalFile.equals(getCurrentUrl())) {
                    // Show the error message to the user if it's supplied with the intent.
                    String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
}

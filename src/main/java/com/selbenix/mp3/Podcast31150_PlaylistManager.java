/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action, and each path
 * moves the status through setStatus. setStatus keeps the status in memory and also writes it to
 * shared preferences, so readStatus and the static helpers can query it from any Context. The
 * static currentPlaylist joins the steps together: a load or an expand replaces it, an expand
 * reads it as its input, and a save writes it out. Cancellation arrives through onStartCommand on
 * the main thread, which flags cancelled and marks any in-flight file or builder cancelled while
 * the worker checks for it.
 */
package com.selbenix.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31150_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds only the status key, read back by readStatus without
     * needing a running service.
     */
    private static final String PREFS_NAME = "com.selbenix.mp3.Podcast31150.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String ACTION_PREFIX = "com.selbenix.mp3.Podcast31150.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.selbenix.mp3.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + PREFS_KEY_STATUS;

    /**
     * Static, so it outlives any one service instance. ACTION_EXPAND and ACTION_SAVE work on
     * whatever an earlier load, expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * These three fields are written on the worker thread in onHandleIntent and touched on the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
     * name into their extras.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Podcast31150_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast31150_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, and every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, an in-progress write is left running; in any other status a
        // file that is loading or saving is marked cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here because onStartCommand runs at once on the main thread, while
        // queued intents wait behind the one being handled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The super call still queues the intent, including a CANCEL, which onHandleIntent then
        // skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit defaults to one day; createLoadIntent passes 0 to accept
                // any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name ends in ERROR_LOADING and an error broadcast that
                // carries only the status.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // All three cancel sources are checked before the result, so a cancel wins even
                // when a playlist was read.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // AudioService is told before currentPlaylist is replaced and before listeners
                    // get the broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // A snapshot of the shared playlist; its id and metadata seed the expanded one.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = unexpandedPlaylist.id;
                Resources res;
                Playlist expandedPlaylist = null;
                // Each ID names a string array resource; the four arrays go together into
                // addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a non-empty name; a null name passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent ran stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else {
                    res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        // Kept in a field so onStartCommand or onDestroy can cancel it while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            String[] urls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Only the metadata is copied from the unexpanded playlist; the tracks
                            // come only from the resource arrays.
                            expander.author = unexpandedPlaylist.author;
                            expander.link = unexpandedPlaylist.link;
                            expander.description = unexpandedPlaylist.description;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.activityClassName = unexpandedPlaylist.activityClassName;
                            expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancelled build reports CANCELLED_EXPANDING even if it
                // returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later ACTION_SAVE writes the expanded
                    // version.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been set, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file reads without failing or being cancelled and is fresh
     * enough, leaving the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
     * returns null and leaves the status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long dateSaved;
        long current;
        long playlistAge;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // read.
                current = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    dateSaved = playlistFile.savedTime;
                    playlistAge = current - dateSaved;
                    // With a one-day limit of 86400000 ms, a file saved two hours earlier has an
                    // age of 7200000 and is FRESH. A saved time in the future gives a negative age
                    // and is STALE, unless the limit is 0 or below, which accepts any age.
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
                else if (playlistFile.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips the write and reports ERROR_SAVING through
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Storing the writer in playlistFile lets onStartCommand mark it cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A failed write falls through to here as well.
        if (!success) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is written to memory and to preferences, so readStatus sees the same value.
     */
    private void setStatus(PlaylistManagerStatus s) {
        this.status = s;
        saveStatusPref(PREFS_KEY_STATUS, s);
    }

    private void saveStatusPref(String key, PlaylistManagerStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so the stored status is current once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status was ever stored.
        PlaylistManagerStatus s = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            s = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status any instance set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus s = readStatus(ctx);
        return (s == PlaylistManagerStatus.LOADING) || (s == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus s = readStatus(ctx);
        return (s == PlaylistManagerStatus.SAVING) || (s == PlaylistManagerStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        // An explicit intent naming this service as its target.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Podcast31150_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 accepts a saved playlist of any age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i;

        i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra comes from the field, so callers set the status first; the name and the id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i;
        i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

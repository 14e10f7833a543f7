/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI and drives separate worker
 * services that download, save, load and update entries, talking to them through local broadcasts.
 * Commands arrive through onStartCommand or the bound public methods. Worker replies come back to
 * the four inner receivers, which update currentMap, rebroadcast under AudioCache actions and
 * count active downloads. While a counted download runs, the service stays in the foreground with
 * a progress notification. When the count returns to zero it saves any unsaved changes and leaves
 * the foreground. Saves and loads are matched to replies by file name, and a static registry hands
 * maps to the saver by that name.
 */
package com.selbenix.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource {
    /**
     * Size argument given to every AudioCacheMap this class creates.
     */
    private static final int sDefaultCacheSize = 1024;
    /**
     * Process-wide registry from cache file name to map, shared by every instance and created
     * lazily by registerCacheMap; a ConcurrentHashMap, so it rejects null keys and values, which
     * registerCacheMap never passes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File a plain (non-merge) load was started for, or "" when none; loadFile skips a repeat
     * request for it and the loader receiver only acts on replies that name it.
     */
    private String loadingFileName;
    /**
     * File whose save is in progress, or "" when none; saveFile skips a repeat request for it and
     * the saver receiver ignores replies naming any other file.
     */
    private String savingFileName;
    /**
     * Cache file that currentMap belongs to, "" until switchCache or setCurrentCache picks one; it
     * is sent with each download so replies can be told apart from those for other cache files.
     */
    private String currentFileName = "";
    /**
     * Name loaded once a save reply arrives; only ever cleared in this class, and checked for a
     * non-empty value before use.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock millis of the last change to currentMap; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when a SAVED reply for savingFileName arrives, so a cancelled or
     * failed save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /** When the save in progress was asked for; its SAVED reply covers the changes made before. */
    private long saveStartTime;
    /**
     * Downloads counted since entering the foreground: raised once per startForegroundNotification
     * call and lowered on each finished, cancelled or failed counted download, then clamped at
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads this service is tracking; the set is dropped to null instead of left
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra callback told of each status change after the STATUS_CHANGE broadcast; may be
     * null.
     */
    private CacheSource.StatusCallback listener;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so it stays
     * in-process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles FileDownloader replies. A reply changes currentMap only when its
     * AUDIO_CACHE_FILENAME equals currentFileName or currentMap.isDownloaded is true for the URI,
     * so replies for another cache file are otherwise left alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so a reply without a cache file name depends only
            // on currentMap.isDownloaded.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    String toPath;
                    toPath = intent.getStringExtra("com.selbenix.mp3.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI here lets the DOWNLOADED branch below count this download
                    // even when the reply names a different cache file.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri, toPath;
                // Stays true unless the download is neither for the current file nor pending, so
                // only downloads this service tracks lower activeDownloads.
                boolean decrement = true;
                fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.selbenix.mp3.extra.TO_PATH");

                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already sees the flag.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The caller's PendingIntent travels through the downloader and back; a
                        // cancelled PendingIntent is ignored so the rest of the bookkeeping still
                        // runs.
                        boolean autoplay = intent.getBooleanExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent;
                            autoplayIntent = intent.getParcelableExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        if (!isCurrentFile && !isPendingDownload(fromUri)) {
                            decrement = false;
                        }
                        // Removing the last URI drops the set to null, keeping the "null means
                        // none" rule that isPendingDownload and addPendingDownload rely on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // When the last counted download ends, unsaved changes are saved
                            // before the foreground notification is removed; the clamp keeps extra
                            // replies from pushing the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // downloads complete, leave foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is handed to AudioCacheUpdater with all its
                    // extras plus KEY and PATH so that file's cache records the download; the
                    // updater's answer comes back to AudioCacheUpdaterReceiver. This also runs
                    // when the branch above already updated currentMap through isDownloaded.
                    if (!isCurrentFile) {
                        toPath = intent.getStringExtra("com.selbenix.mp3.extra.TO_PATH");
                        // All three of cache file name, URI and target path must be non-empty, or
                        // no update is sent.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent intentUpdate = new Intent("com.selbenix.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            intentUpdate.putExtras(intent.getExtras());
                            intentUpdate.putExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentUpdate.putExtra("com.selbenix.mp3.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.selbenix.mp3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    long progress, total;
                    progress = intent.getLongExtra("com.selbenix.mp3.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.selbenix.mp3.extra.TOTAL_BYTES", 0);
                    // Shows only the last path segment: "/cache/a/song.mp3" gives "song.mp3",
                    // "C:\\x\\song.mp3" falls back to the backslash and gives "song.mp3", and a
                    // path with neither separator is shown whole.
                    String filename = "";
                    String toPath = intent.getStringExtra("com.selbenix.mp3.extra.TO_PATH");
                    if (toPath != null) {
                        int offset = toPath.lastIndexOf('/');
                        if (offset < 0) {
                            offset = toPath.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            filename = toPath.substring(offset + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The shared builder is reused and posted under the same id as the foreground
                    // notification, so each progress reply replaces that notification instead of
                    // adding one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancel lowers the count only for the current file or a pending URI, matching how
            // DOWNLOADED decides whether to decrement.
            if ("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // downloads complete, leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    // The status is set before any error broadcast goes out, so listeners reading
                    // the item see ERROR.
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The ERROR_MESSAGE extra is forwarded with the FROM_URI. When it is empty or
                    // missing, the generic error goes out with FILE set to "".
                    String errorMessage = intent.getStringExtra("com.selbenix.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastErrorGeneric();
                    }
                    // Same counting rule as the CANCELLED branch: only current-file or pending
                    // downloads lower activeDownloads.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // downloads complete, leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; each of the three outcomes clears savingFileName so the
     * same name can be saved again, then loads any non-empty queued name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selbenix.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // if current save file was successful
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks what changed before the save began as saved. Changes made while it ran
                    // stay unsaved, for the next saveIfChanged.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // if there's a queued load request, do the load now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // if current save was cancelled
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left alone here, so the changes the cancelled save would
                    // have written still count as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // if there's a queued load request, do the load now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // if current save had an error
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with a cancel, lastSaveTime is not moved, so the next saveIfChanged tries
                    // again.
                    broadcastErrorGeneric();
                    savingFileName = "";

                    // if there's a queued load request, do the load now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, both for plain loads started by loadFile and for merge
     * loads started by loadAndMerge, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selbenix.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map loaded for fileName is looked up in the registry,
                    // mergeFrom is called on it with the current map, it becomes currentMap under
                    // currentFileName, and the source file is deleted, flagged as not found and
                    // dropped from the registry. For example, merging "old.cache" into current
                    // "main.cache" leaves "main.cache" mapped to the loaded map and adds
                    // "notfound_old.cache" to preferences.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // A merge reply for the current file itself is skipped, so the current
                        // cache is never deleted this way.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                loaded = true;
                                if (map != null) {
                                    map.listener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != currentMap && currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;
                                    // Registered under currentFileName, not fileName, so the next
                                    // save of the current cache writes the merged map.
                                    registerCacheMap(currentFileName, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file lives.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, path));
                                    deleteTask.execute(path);
                                }
                                // Flagging the name lets later loadAndMerge calls for it return
                                // without starting a load.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes hasUnsavedChanges true, so the merged
                            // content is written on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    } else if (fileName.equals(currentFileName)) {
                        // If the registry has no map for the name, setCurrentCache calls loadFile,
                        // which is skipped because loadingFileName still holds this name; it is
                        // cleared only two steps later.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the freshly adopted map as changed, so a later saveIfChanged
                        // writes it back even when nothing was merged into it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A load of a file that is no longer current ends here, so a later
                        // loadFile of it is not taken for one still running.
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // For a merge load, a missing file is flagged in preferences so loadAndMerge stops
            // asking for it; for a plain load, only the load still in progress reports an error.
            if ("com.selbenix.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastErrorGeneric();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.selbenix.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", false);
                // if current load had an error
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastErrorGeneric();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to the SET_DOWNLOADED requests sent for other cache files.
     * DOWNLOADED is rebroadcast for a saved update whether or not the key is pending, but only
     * pending keys lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.selbenix.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key, path;
                key = intent.getStringExtra("com.selbenix.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.selbenix.mp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent;
                        autoplayIntent = intent.getParcelableExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // downloads complete, leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.selbenix.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;
                key = intent.getStringExtra("com.selbenix.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // downloads complete, leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selbenix.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;
                key = intent.getStringExtra("com.selbenix.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // downloads complete, leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives delete results from the map and turns them into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built at field initialisation, before onCreate; onCreate attaches statusListener and
     * replaces the map when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Attached to every map made current; each status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE and then calls the optional listener.
     */
    private CacheSource.StatusCallback statusListener = new CacheSource.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id must match the one
        // getNotificationBuilder uses or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            final CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensures statusListener below is attached to a real map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy clears the
        // fields after unregistering, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selbenix.mp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selbenix.mp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selbenix.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selbenix.mp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with "" means no save reply matches until saveFile sets a name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selbenix.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selbenix.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selbenix.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selbenix.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.selbenix.mp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selbenix.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selbenix.mp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        action = intent.getAction();
        if (action.equals("com.selbenix.mp3.AudioCache.action.START")) {
        } else {
            if (action.equals("com.selbenix.mp3.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFileName; if both are empty,
                // saveFile ignores the request.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.selbenix.mp3.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED, as sent by requestSave, skips the save when lastChangeTime is
                // not later than lastSaveTime.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else {
                if (action.equals("com.selbenix.mp3.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.selbenix.mp3.extra.FILENAME");
                    // Same fallback as SAVE_CACHE; loadFile ignores an empty name.
                    if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                    loadFile(filename);
                } else {
                    if (action.equals("com.selbenix.mp3.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.selbenix.mp3.AudioCache.action.DOWNLOAD")) {
                            String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.selbenix.mp3.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.selbenix.mp3.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent;
                            autoplayIntent = intent.getParcelableExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT");
                            downloadFileAutoplay(fromUri, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals("com.selbenix.mp3.AudioCache.action.DELETE")) {
                                String fromUri = intent.getStringExtra("com.selbenix.mp3.extra.FROM_URI");
                                deleteItem(fromUri);
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs in AudioCacheSaver, using the map registered under currentFileName by
        // saveFile, so it can finish after this service is gone.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        // With currentMap null, the public getters fall back to their defaults and the setters do
        // nothing.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Built once and reused, so content text set by one caller stays until another caller sets it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download; startForeground reuses the same id, so repeated calls replace
     * the notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes currentMap to currentFileName only when changes are pending; nothing happens while
     * currentFileName is empty because saveFile ignores it.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFileName, currentMap);
        }
    }

    private void saveCache(String fileName) {
        saveFile(fileName, currentMap);
    }

    /**
     * Registers the map under the name before starting the saver so it can be found with
     * getCacheMap, and records saveStartTime for the SAVED reply. A request for a different name
     * while one is in progress starts a second save, and replies for the earlier name then no
     * longer match savingFileName.
     */
    private void saveFile(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) {
        } else {
            if (fileName.equals(savingFileName)) {
                // already saving this file, no need to queue
            } else {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                saverIntent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading; the result
     * arrives as a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast handled by
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
        } else {
            if (fileName.equals(loadingFileName)) {
                // already loading this file, no need to queue
            } else {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // A name that was queued is now loading, so it is no longer queued.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * An empty or null key is ignored, and a null map removes the key, so the registry never holds
     * nulls.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Starts a merge load unless the name was flagged not found in the "AudioCacheService"
     * preferences or is the current file. loadingFileName is not set, so the reply is handled only
     * by the MERGE_AND_DELETE branch of the loader receiver.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            // Check if this file was previously marked as non-existent; if so then skip it
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    fileNotFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.selbenix.mp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    static int getDefaultCacheSize() {
        return sDefaultCacheSize;
    }

    /**
     * apply writes the flag asynchronously; the in-memory preferences see it at once, so an
     * immediate loadAndMerge already skips the file.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Makes the map registered for fileName current, merging the old current map into it when
     * transferUnsavedChanges is set and they differ. With no registered map, a new empty map is
     * made current and registered, and a load is started to fill it.
     */
    private void setCurrentCache(String fileName, boolean transferUnsavedChanges) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            registerCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            map.listener = mapListener;
            map.statusListener = statusListener;
            if (transferUnsavedChanges && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Three cases: the same name returns at once; with a current name set, the old map is
     * registered and saved, then the new cache is made current without merging; with no current
     * name, the new cache takes over the entries gathered so far. A null currentMap falls through
     * to a switch without merging.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    // save changes to previous cache
                    registerCacheMap(currentFileName, currentMap);
                    saveCache(currentFileName);
                } else {
                    setCurrentCache(fileName, true);
                    return;
                }
            }
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Example: a change at 5000 and a save asked for at 4000 give lastSaveTime 4000 after SAVED,
     * so 5000 > 4000 still reports unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so a null URI is never pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Never overwrites an existing cached file and passes no PendingIntent.
     */
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        return downloadFileAutoplay(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, when a ready item's file still exists (status
     * READY plus ALREADY_IN_CACHE), or when a new download was started; false when there is no
     * map, the URI is empty, or storage is unavailable. The overwrite argument only decides
     * whether the cache check runs; the downloader is told not to overwrite either way.
     */
    public final boolean downloadFileAutoplay(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        } else {
            String filename;
            filename = "";

            if (currentMap != null && fromUri != null && fromUri.length() > 0) {
                // A ready item whose file is gone falls through and is downloaded again.
                if (!overwrite && currentMap.isReady(fromUri)) {
                    String toPath = currentMap.getPath(fromUri);
                    File toPathFile = new File(toPath);
                    if (toPathFile.exists()) {
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        return true;
                    }
                }
                boolean allowed = CacheSettings.isStorageAvailable();
                if (allowed) {
                    String toPath;
                    // The status becomes QUEUED and the target path is generated and stored before
                    // the downloader starts, so its replies and getItemPath agree on the path.
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File directory = new File(currentMap.getDirectory());
                    directory.mkdirs();
                    toPath = currentMap.generatePath(fromUri);
                    currentMap.setPath(fromUri, toPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.selbenix.mp3.extra.TO_PATH", currentMap.getPath(fromUri));
                    downloadIntent.putExtra("com.selbenix.mp3.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.selbenix.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.selbenix.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Replies marked with text/html as an unacceptable type let the downloader
                    // reject pages served in place of audio.
                    downloadIntent.putExtra("com.selbenix.mp3.extra.OVERWRITE", false);
                    ArrayList<String> unexpectedMimeTypes = new ArrayList<>();
                    unexpectedMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.selbenix.mp3.extra.UNACCEPTABLE_MIME_TYPES", unexpectedMimeTypes);

                    // Entering the foreground and counting the download happen before the
                    // downloader starts; the URI is then marked pending so a second request
                    // returns early.
                    startForegroundNotification(getNotificationBuilder().setContentText(filename).build());
                    startService(downloadIntent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel; the outcome comes back as a CANCELLED
     * broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.selbenix.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.selbenix.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.selbenix.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is ready, even when the path is
     * empty or the delete later fails; a failure is reported only by an ERROR broadcast. A file
     * already missing is cleared synchronously instead.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            boolean allowed = CacheSettings.isStorageAvailable();
            if (allowed && currentMap.isReady(fromUri)) {
                final String path = currentMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    boolean exists = new File(path).exists();
                    if (exists) {
                        final AudioCacheMap map = currentMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // Runs after the delete finishes, on the map the item was deleted
                                // from, even once the service is destroyed or has switched caches.
                                if (success) {
                                    map.setFlag(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        currentMap.setFlag(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like the getters below, returns a default value when currentMap is null, as it is after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        String s = "";
        if (currentMap != null) {
            s = currentMap.getDirectory();
        }
        return s;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem c;
        if (currentMap != null) {
            c = currentMap.getItem(fromUri);
        } else {
            c = CacheItem.empty();
        }
        return c;
    }

    public final boolean isItemDownloaded(String fromUri) {
        boolean b = false;
        if (currentMap != null) {
            b = currentMap.isDownloaded(fromUri);
        }
        return b;
    }

    public final boolean isItemReady(String fromUri) {
        boolean b = false;
        if (currentMap != null) {
            b = currentMap.isReady(fromUri);
        }
        return b;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public final int getItemPriority(String fromUri) {
        // -1 is returned when there is no current map.
        int priority = -1;
        if (currentMap != null) {
            priority = currentMap.getPriority(fromUri);
        }
        return priority;
    }

    /**
     * The priority holds the item's resume position, so setting it counts as a change to save.
     */
    public final void setItemPriority(String fromUri, int priority) {
        if (currentMap != null) {
            currentMap.setPriority(fromUri, priority);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    @Override
    public final CacheItem.Status getItemStatus(String fromUri) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (currentMap != null) {
            status = currentMap.getStatus(fromUri);
        }
        return status;
    }

    /**
     * Unlike the priority setters, this does not stamp lastChangeTime itself.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    /**
     * Stamps a change because the priority is part of the saved data.
     */
    public final void setItemStatusWithPriority(String fromUri, int priority, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatusWithPriority(fromUri, priority, status);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final String getItemPath(String fromUri) {
        String s = "";
        if (currentMap != null) {
            s = currentMap.getPath(fromUri);
        }
        return s;
    }

    public final String getItemFileName(String fromUri) {
        String s = "";
        if (currentMap != null) {
            s = currentMap.getFileName(fromUri);
        }
        return s;
    }

    // broadcasts
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbenix.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbenix.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbenix.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI goes in the FILE extra here, not FROM_URI as in the other item broadcasts.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.STATUS", status.name());
        intent.putExtra("com.selbenix.mp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbenix.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no URI or message, only an empty FILE extra.
     */
    final void broadcastErrorGeneric() {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.selbenix.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbenix.mp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selbenix.mp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a live instance the save check runs at once; otherwise a SAVE_CACHE start with
     * ONLY_IF_CHANGED is sent, whose missing FILENAME falls back to currentFileName. A newly
     * created service has an empty currentFileName and no pending changes, so that start writes
     * nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.selbenix.mp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.selbenix.mp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
}

/*
 * Keeps an in-memory audio cache map for the cache file currently selected and coordinates helper
 * services that load, save, merge and download into it, with intents going out and local
 * broadcasts coming back. Requests arrive as onStartCommand actions or through the public control
 * methods. Each long operation is handed to another service with startService or
 * startForegroundService. Four receivers registered in onCreate react to the results, update the
 * map, adjust the in-flight fields (loadingFile, savingFile, pendingDownloads, activeDownloads)
 * and rebroadcast app-level events under the BROADCAST_ actions. A static registry maps cache
 * filenames to map instances. Changes are tracked by timestamps, so the map is saved only when
 * something changed, after the last counted download ends or when the service is destroyed.
 */
package com.mivorio.dev758665.app890630;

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

/**
 * The public final control methods act on cacheMap, the map for currentFile. After onDestroy
 * clears cacheMap, the accessors near the end return neutral values (an empty item, false or an
 * empty path) instead of touching a map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

// Service constants ///////////////////////////////

    public static final String ACTION_START         = "com.mivorio.dev758665.app890630.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE    = "com.mivorio.dev758665.app890630.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE    = "com.mivorio.dev758665.app890630.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM      = "com.mivorio.dev758665.app890630.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD      = "com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE        = "com.mivorio.dev758665.app890630.AudioCache.action.DELETE";

    public static final String EXTRA_ACCEPT_MIME                   = "com.mivorio.dev758665.app890630.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE                      = "com.mivorio.dev758665.app890630.extra.OVERWRITE";


// Intent broadcasts ///////////////////////////////

    private static final String BROADCAST_PREFIX                    = "com.mivorio.dev758665.app890630.AudioCache.broadcast.";

    /**
     * Actions of the local broadcasts this service sends. Every one carries CATEGORY_DEFAULT, so a
     * filter registered for them must list that category or it will not match.
     */
    public static final String BROADCAST_LOADED                     = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_SAVED                      = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE           = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING                = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED                 = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DELETED                    = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_ERROR                      = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_STATUS_CHANGE              = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED                  = BROADCAST_PREFIX + "CANCELLED";

    /**
     * Read from ACTION_SAVE_CACHE and ACTION_LOAD_CACHE intents, and set on the LOADED, SAVED and
     * CANCELLED broadcasts.
     */
    public static final String EXTRA_FILENAME                       = "com.mivorio.dev758665.app890630.extra.FILENAME";
    private static final String EXTRA_STATUS                        = "com.mivorio.dev758665.app890630.extra.STATUS";
    private static final String EXTRA_TIMESTAMP                     = "com.mivorio.dev758665.app890630.extra.TIMESTAMP";


// Private constants ///////////////////////////////

    private static final String EXTRA_FILE                          = "com.mivorio.dev758665.app890630.extra.FILE";
    /**
     * Extra keys shared with the helper services. Values written under these names (source URI,
     * target path, cache filename, autoplay data) are read back from the helpers' broadcasts, so
     * both sides must use the same strings.
     */
    private static final String EXTRA_FROM_URI                      = "com.mivorio.dev758665.app890630.extra.FROM_URI";
    private static final String EXTRA_TO_PATH                       = "com.mivorio.dev758665.app890630.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE                 = "com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME          = "com.mivorio.dev758665.app890630.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY                      = "com.mivorio.dev758665.app890630.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT               = "com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES       = "com.mivorio.dev758665.app890630.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES                = "com.mivorio.dev758665.app890630.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES                   = "com.mivorio.dev758665.app890630.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE              = "com.mivorio.dev758665.app890630.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED               = "com.mivorio.dev758665.app890630.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY                           = "com.mivorio.dev758665.app890630.extra.KEY";
    private static final String EXTRA_PATH                          = "com.mivorio.dev758665.app890630.extra.PATH";

    /**
     * The cancel action sent by cancelDownload, and the five downloader broadcast actions that
     * onCreate registers FileDownloaderReceiver for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL            = "com.mivorio.dev758665.app890630.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED     = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING    = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS       = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED      = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR          = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.ERROR";

    /**
     * The four loader broadcast actions handled by AudioCacheLoaderReceiver. The same action can
     * report a plain load or a merge load, and EXTRA_MERGE_AND_DELETE tells the two apart.
     */
    private static final String LOADER_BROADCAST_LOADED             = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND     = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED          = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR              = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.ERROR";

    /**
     * The three saver outcomes handled by AudioCacheSaverReceiver. Each outcome ends the save
     * recorded in savingFile.
     */
    private static final String SAVER_BROADCAST_SAVED               = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED           = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR               = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is sent for downloads tagged with a cache other than currentFile. The three
     * broadcasts after it are handled by AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED       = "com.mivorio.dev758665.app890630.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED             = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED         = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR             = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.ERROR";

    private static final String PREFS_NAME                          = "AudioCacheService";
    /**
     * Flags written under this prefix are only ever set to true in this class and never cleared,
     * so a file once marked is skipped by mergeAndDelete from then on.
     */
    private static final String PREF_PREFIX_NOT_FOUND               = "notfound_";
    /**
     * The same id names the channel created in onCreate and the channel given to the notification
     * builder. On Android O and later, a notification that names a channel that was never created
     * is not shown.
     */
    private static final String CHANNEL_ID_AUDIO_CACHE              = "audio_cache";


// Local data //////////////////////////////////////

    private String currentFile = "";
    /**
     * A non-empty queuedFile is loaded as soon as the current save ends in any way. loadCache and
     * a LOADED broadcast for that name both clear it.
     */
    private String queuedFile = "";

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy. The null checks in onCreate
     * register each receiver once per instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The filename with a save or a plain load in flight, or empty. startSaver and loadCache
     * refuse a second operation for the same name, and the receivers ignore results for any other
     * name.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Millisecond wall-clock stamps. statusListener and the loader receiver set lastChangeTime,
     * and only a SAVED broadcast sets lastSaveTime. Example: a change at 5000 and a save finishing
     * at 6000 leave nothing unsaved, and a status change at 7000 makes hasUnsavedChanges true
     * again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Downloads holding the service in the foreground. download() adds one per request. Each
     * counted end (done, cancelled, error) subtracts one, and reaching zero clamps to zero, saves
     * if changed and leaves the foreground. Example: two downloads give 2, the first DOWNLOADED
     * gives 1, and the second gives 0 and stops the foreground.
     */
    private int activeDownloads;
    /**
     * Source URIs of tracked downloads. The set is null rather than empty when nothing is pending,
     * so every removal site nulls it once it is empty, and isPending checks for null.
     */
    private Set<String> pendingDownloads;

    private StatusListener listener;

    /**
     * The progress handler posts with the same notification id that startForeground uses, so
     * progress replaces the content of the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registry shared by every instance in the process through the static methods below. It is
     * created lazily as a ConcurrentHashMap, so it stays null until the first putCache with a
     * non-empty filename.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty filename is ignored, and a null cache removes the entry. Example:
     * putCache("a", m) followed by putCache("a", null) leaves nothing under "a".
     */
    static public void putCache(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has run, or when nothing is
     * registered. switchCache treats null as a file whose map must still be loaded.
     */
    static public AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Handles two kinds of load result. Plain loads come from loadCache and only matter when their
     * name is currentFile. Merge loads come from mergeAndDelete, and their map is folded together
     * with the current one. Both kinds use the same actions, and EXTRA_MERGE_AND_DELETE tells them
     * apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {

                    // Loaded to be merged into the current cache and deleted
                    final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (merge) {
                        boolean merged = false;
                        // A merge result for the file in use is ignored, matching the check in
                        // mergeAndDelete.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Only a map found in the registry under this name can be merged. When
                            // none is there, merged stays false and no LOADED broadcast is sent.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // The loaded map takes over the service's listeners because it
                                // becomes cacheMap. The current entries are merged into it, not
                                // the other way round, and a map that is already current is not
                                // merged into itself.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;

                                // The merged map replaces the old one in the registry under the
                                // current filename, so later switches back to currentFile find it.
                                putCache(currentFile, cacheMap);

                                // Delete the merged cache file
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {

                                    // The merged file is deleted in the background and the outcome
                                    // is ignored. The not-found flag set next still keeps
                                    // mergeAndDelete from trying this name again if deletion
                                    // fails.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onComplete(boolean result) {
                                            // Do nothing
                                        }
                                    }).execute(path);
                                }

                                // Mark the file so we don't try to merge it again
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the map instance from the list
                                if (filename.length() > 0) {
                                    // Drops the registry entry for the merged-away name. The same
                                    // map stays registered under currentFile.
                                    if (caches != null)
                                        caches.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // The merged content counts as unsaved because lastChangeTime is bumped.
                        // The LOADED broadcast names the merged file, not currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFile)) {
                        // switchCache picks up the map registered for filename and merges in what
                        // the current map gained while loading. If nothing is registered,
                        // switchCache builds a new map and calls loadCache, which the still-set
                        // loadingFile refuses. That is why loadingFile is cleared only after this
                        // call.
                        switchCache(filename, true);

                        if (filename.equals(queuedFile))
                            queuedFile = "";

                        // Marks the loaded state as changed, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }

            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than loadingFile are dropped. An example is a late
                // cancel for a load whose loadingFile was overwritten by a newer loadCache call.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, a missing file is only flagged so that mergeAndDelete will not
                // request it again. No error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-load errors are dropped, and the file is not flagged, so a later
                // mergeAndDelete for it starts another attempt.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each of the three outcomes for the file in savingFile clears that field and then starts any
     * queued load. Only SAVED sets lastSaveTime, so after a cancel or an error the changes still
     * count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a name other than savingFile is ignored. This includes a save
                // started by an earlier instance.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    savingFile = "";

                    // Load the queued cache
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Load the queued cache
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Load the queued cache
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts with the updater prefix, which follow the SET_DOWNLOADED requests sent by
     * the downloader receiver. Keys are source URIs, and a missing or empty key ends handling at
     * once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {

                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0)
                    return;

                final String path = intent.getStringExtra(EXTRA_PATH);

                // Autoplay can fire here as well as in the downloader receiver. A PendingIntent
                // that was cancelled throws CanceledException on send, and that exception is
                // ignored.
                final boolean startPlayback = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (startPlayback) {
                    PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }

                // Only a pending key changes the counters. The downloader receiver removes the key
                // before it forwards to the updater, so for those downloads the else branch runs
                // unless the same URI was queued again in the meantime.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    // At zero the foreground ends and its notification is removed (true). The
                    // count is clamped so that an extra end event cannot leave it negative.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {

                    broadcastDownloaded(key, path);
                }

            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {

                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {

                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Download broadcasts carry the cache filename that was current when download() or
     * cancelDownload() ran. isCurrentCache compares that tag with currentFile when the broadcast
     * arrives, so switching caches in between turns the same download into one for another cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFile);

            // Broadcast a 'starting to download' event
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {

                    // A download for another cache only counts if the current cache has an item with this key
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // A set ignores duplicates, so URIs that download() already added stay
                        // single. activeDownloads is not touched here, since only download()
                        // increments it.
                        addPendingDownload(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            // This is a separate if rather than part of the chain below. The action strings
            // differ, so at most one branch runs per broadcast.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {

                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Both calls act on cacheMap even when the tag names another cache, as
                        // long as cacheMap holds the key.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        final boolean startPlayback = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlayback) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        broadcastDownloaded(key, path);
                    }

                    // Only count the download as finished if it belongs to the current cache or we started it
                    boolean counted = isCurrentCache;
                    if (!counted && isPending(key)) {
                        counted = true;
                    }

                    // The key leaves pendingDownloads whether or not the event was counted. As a
                    // result, a later updater result for the same key does not decrement the
                    // counter a second time.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // A download for another cache is recorded in that cache by the updater service
                    if (!isCurrentCache) {

                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three values must be non-empty before the updater is asked to record
                        // the file in the tagged cache.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {

                            // Save the downloaded file in the original cache
                            Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The updater request starts with every extra of the downloader
                            // broadcast, including the autoplay ones. It then sets the cache
                            // filename, key and path under this class's extra names.
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            serviceIntent.putExtra(EXTRA_KEY, key);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification text is the last path segment. Example:
                        // /data/cache/a.mp3 gives a.mp3, and C:\x\b.mp3, which has no slash, falls
                        // back to the backslash and gives b.mp3. A path with neither separator is
                        // shown whole.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int i = filename.lastIndexOf('/');
                            if (i < 0)
                                i = filename.lastIndexOf('\\');
                            if (i >= 0)
                                filename = filename.substring(i + 1);
                        }

                        // Reuses the shared builder and notifies under the foreground
                        // notification's id, which replaces its content. setProgress takes ints,
                        // so both byte counts are cast.
                        final Notification downloadNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }

            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {

                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }

                    // The counters change only for the current cache or a pending key, also when
                    // the current map lacks the key after a cache switch.
                    boolean cancelled = isCurrentCache;
                    if (!cancelled && isPending(key))
                        cancelled = true;

                    // Unlike the DOWNLOADED branch, the key is removed from pendingDownloads only
                    // when the event is counted.
                    if (cancelled) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {

                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        // A non-empty downloader message is forwarded as a BROADCAST_ERROR with
                        // the message under EXTRA_FILE. Otherwise broadcastError sends one with an
                        // empty EXTRA_FILE.
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                    }

                    // Counted the same way as DOWNLOADED: the event counts when the tag is the
                    // current cache or the key is pending.
                    boolean counted = isCurrentCache;
                    if (!counted && isPending(key)) {
                        counted = true;
                    }

                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes cacheMap under currentFile only when a change is newer than the last successful save.
     * startSaver still refuses an empty currentFile or a save already in flight for that name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * With no map registered for filename, a fresh placeholder map is registered and a load is
     * started. The loaded map is merged in later by the loader receiver. An existing map is
     * reused. The previous map is merged into the placeholder or the existing map only when merge
     * is true. currentFile changes last.
     */
    private void switchCache(final String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            final AudioCacheMap previous = cacheMap;
            // A map created here gets the delete listener through its constructor and the status
            // listener as a field, the same pairing the cacheMap initializer and onCreate use.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if (merge && previous != null)
                cacheMap.merge(previous);

            // Registering the new map before loadCache means getCache(filename) returns it while
            // the load runs. A later switch back to this file therefore reuses it instead of
            // starting another load.
            putCache(filename, cacheMap);

            // Load the appropriate cache file
            loadCache(filename);

        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The map != cacheMap check stops the current map from being merged into itself when
            // the registered map is already current.
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }

        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Both stamps come from System.currentTimeMillis, and equal values count as saved.
        return lastChangeTime > lastSaveTime;
    }

    //*****************************************
    // Local broadcasts
    //*****************************************

    LocalBroadcastManager localBroadcastManager;

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when a client binds
     * again after all clients have unbound.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Every broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it through
     * localBroadcastManager. That field is set in onCreate, so these helpers may only run after
     * it.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE, used where neither a message nor a key is passed
     * on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a download, when the item is marked cached and its
     * file is still on disk.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete, both from the deleteCached callback and from deleteListener.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the item key. deleteCached and deleteListener send it with the
     * unable_to_delete_file text.
     */
    final void broadcastErrorMessage(final String file, final String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    //*****************************************
    // Service overrides
    //*****************************************

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind call.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because the receiver registrations below and every broadcast helper
        // use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one has low importance, lights,
        // vibration and badge turned off, and secret lockscreen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_AUDIO_CACHE, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have at least a cacheMap to work with
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The field initializer sets only the delete listener, so the status listener is attached
        // here. From then on, status changes stamp lastChangeTime and are broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);

            // Adding CATEGORY_DEFAULT lets the filter match broadcasts that carry that category,
            // as this class's own broadcasts do. Broadcasts without a category still match.
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile here, and loadingFile below, means a new instance treats no
                // save or load as being in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so results arriving during teardown are not handled by
        // this instance. The final save below therefore starts with no receiver here to see its
        // outcome.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because it saves cacheMap under currentFile.
        saveIfChanged();

        // The map may still be registered in the static registry through putCache. Detaching the
        // listeners stops it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // getAction() is used without a null check, so every start intent must carry an action.
        // ACTION_START does nothing beyond starting the service.
        final String action = intent.getAction();
        if (!action.equals(ACTION_START)) {

            if (action.equals(ACTION_SAVE_CACHE)) {
                // A missing or empty filename falls back to currentFile. If both are empty, the
                // null or empty name reaches startSaver, which ignores it.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is
                // true. Without it, the save always runs, subject to the checks in startSaver.
                final boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!ifChanged || hasUnsavedChanges())
                    saveCache(filename);

            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // loadCache refuses a name equal to loadingFile. The LOADED result is applied only
                // if the name equals currentFile by then, so loading another name does not switch
                // caches.
                loadCache(filename);

            } else if (action.equals(ACTION_SET_ITEM)) {


            } else if (action.equals(ACTION_DOWNLOAD)) {
                // The source URI, overwrite flag, autoplay flag and optional PendingIntent come
                // straight from the intent. download() handles a null or empty URI by returning
                // false.
                download(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

            } else if (action.equals(ACTION_DELETE)) {
                deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile. startSaver
     * also registers cacheMap under that name.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created lazily and keeps each URI once.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns download()'s result.
     */
    public final boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Safe for a null set and a null URI. download() returns true early when this holds.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false when cacheMap is null, the URI is null or empty, or
     * caching is not allowed.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay,
                                  final PendingIntent playIntent) {

        if (isPending(fromUri)) {
            // We're already working on it
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite) {
                // Check whether the item is marked as cached
                if (cacheMap.isCached(fromUri)) {

                    // Check if we've already downloaded the file
                    final String existingPath = cacheMap.getPath(fromUri);

                    // getPath gives the path recorded by an earlier download. Only a file still on
                    // disk counts; otherwise the item is downloaded again.
                    File f = new File(existingPath);
                    if (f.exists()) {
                        // Already downloaded
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, existingPath);
                        return true;
                    }
                }
            }

            // Check if caching is allowed
            if (CacheSettings.isCachingAllowed()) {

                // Set the status to QUEUED
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Ensure the download directory exists
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();

                // Get the local file path based on the audio key
                final String toPath = cacheMap.createPath(fromUri);
                // The path is stored in the map before the request, so the getPath call below and
                // any later deleteCached see the new location.
                cacheMap.setPath(fromUri, toPath);

                // Start a download to cache the item
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_MIME, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with currentFile. The downloader receiver compares that tag
                // with currentFile when the results come back.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);

                // The overwrite argument only bypasses the cached check above. The request itself
                // always carries false.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                final Notification downloadNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the foreground entered before the request is started.
                // Each counted end event later reverses this increment.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, downloadNotification);

                startService(intent);

                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Their status and the counters change
     * later, when the CANCELLED broadcast reaches the downloader receiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns false when cacheMap is null, the URI is empty, caching is not allowed or the item is
     * not marked cached. Otherwise it returns true, whether the delete runs in the background, the
     * file was already gone, or the path is empty.
     */
    public final boolean deleteCached(final String uri) {

        // Check if we're allowed to cache the file
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCachingAllowed()) {

            // Only items marked as cached have a file to delete
            if (cacheMap.isCached(uri)) {

                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {

                        // The callback may run after onDestroy has cleared cacheMap
                        final AudioCacheMap map = cacheMap;
                        // Delete the file in the background
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // On success the item is unmarked and its status set to READY
                                // before BROADCAST_DELETED goes out. On failure the map is left as
                                // it was and an error with the path is broadcast.
                                if (result) {

                                    // Clear the cached flag
                                    map.setDownloaded(uri, false);
                                    map.setStatus(uri, CacheItem.CacheState.READY);

                                    // Send a broadcast message
                                    broadcastDeleted(uri, path);

                                } else {

                                    // Tell them why it didn't work
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleteTask.execute(path);

                        return true;
                    }
                    else {
                        // File is already gone, just clear the cached flag
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                // A cached item with an empty path also returns true, though nothing is deleted or
                // changed.
                return true;
            }
        }
        return false;
    }

    /**
     * The flag key is "notfound_" plus the filename in the "AudioCacheService" preferences.
     * apply() writes in the background.
     */
    static private void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores a null or empty name and a name equal to loadingFile. Example: two calls for "x"
     * start one load, until a loader broadcast for "x" clears loadingFile.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            // Set before the request, so a second call for the same name is refused straight away.
            loadingFile = filename;

            startService(intent);

            // Remove the queue item if it's the one we're loading now
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * filename must be non-null, since it is dereferenced before any check. The flag is read
     * synchronously, and apply() in markNotFound updates the in-memory preferences at once, so a
     * file marked in this process is skipped right away.
     */
    public final void mergeAndDelete(final String filename) {

        if (filename.length() > 0) {

            // Only work if we haven't already been there
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false);
                }
            }

            // Skip the cache that is currently in use
            if (!notFound && !filename.equals(currentFile)) {
                // A merge load does not touch loadingFile, so it can run alongside a plain load.
                // Its results are told apart by the EXTRA_MERGE_AND_DELETE flag.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                // Delete on loading
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(intent);
            }
        }
    }

    /**
     * The saver is told only the filename, so the map is registered under that name first. A save
     * for the name already in savingFile is dropped, not queued.
     */
    private void startSaver(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCache(filename, map);

            intent.putExtra(EXTRA_FILENAME, filename);

            savingFile = filename;

            // Started as a foreground service so that a save can also begin while the app is in
            // the background on Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and shared. Content text and progress set by one caller stay on the builder for
     * the next build unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            Context appContext = getApplicationContext();
            // Uses the application context and the channel from onCreate. The notification is
            // ongoing and alerts only once, so progress updates neither sound again nor can be
            // swiped away.
            notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID_AUDIO_CACHE)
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

    //*****************************************
    // Cache control methods
    //*****************************************

    public final void setCurrentFile(final String filename) {
        // filename must be non-null. If it equals currentFile, the method returns at once. With no
        // currentFile yet, the switch merges, so entries gathered before any file was set move
        // into the new cache. Otherwise the old map is registered and saved under its own name,
        // and the switch runs without merging. With cacheMap null, the switch also runs without
        // merging.
        if (filename.length() > 0) {

            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Keep the current cache registered and save it before switching
                putCache(currentFile, cacheMap);

                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * The setters forward to cacheMap and do nothing after onDestroy has cleared it.
     */
    public final void setDownloadedFlag(final String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setStatus(final String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(final String key, int current) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, current);
        }
    }

    /**
     * Each getter falls back when cacheMap is null: an empty item, false, false and an empty path
     * in turn.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    public final boolean isInCache(final String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final String getCachePath(final String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * Each call stamps lastChangeTime, which is what later lets saveIfChanged write the map. The
     * broadcast carries the enum name under EXTRA_STATUS and the key under EXTRA_FILE, and the
     * optional listener is called after it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setStatus(final String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(intent);

            // Pass the change on to the local listener
            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };

    /**
     * The result flag chooses between BROADCAST_DELETED and an error broadcast carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

        }
    };

    /**
     * Declared after deleteListener and statusListener because field initializers run in source
     * order; placed above them, this map would be built with a null delete listener. It exists
     * before onCreate, which only replaces it when null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

}

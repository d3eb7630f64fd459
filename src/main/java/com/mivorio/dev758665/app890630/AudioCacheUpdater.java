/*
 * Handles only ACTION_SET_DOWNLOADED, one intent at a time on the IntentService worker thread. The
 * map is looked for in a fixed order, registry then file then new. It is changed through setPath,
 * setDownloaded and setStatus and written over the same file. Broadcasts name the key rather than
 * the file. SAVED also passes back the path, the autoplay flag and, when given, the PendingIntent,
 * so the receiver can act on the download.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use: the map registered for
 * AUDIO_CACHE_FILENAME, else the one in that file, else a new one, marks KEY downloaded at PATH and
 * is written back. Started as a foreground service; tells AudioCacheService by local broadcast
 * SAVED {KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT}, CANCELLED {KEY} or ERROR {KEY}.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED        = "com.mivorio.dev758665.app890630.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED              = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED          = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR              = "com.mivorio.dev758665.app890630.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME   = "com.mivorio.dev758665.app890630.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY                    = "com.mivorio.dev758665.app890630.extra.KEY";
    public static final String EXTRA_PATH                   = "com.mivorio.dev758665.app890630.extra.PATH";
    public static final String EXTRA_AUTOPLAY               = "com.mivorio.dev758665.app890630.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT        = "com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT";

    /** Set when the service is stopped before its work is done; the file is then not written. */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification id and channel as AudioCacheSaver, so both share one
        // foreground notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheSaver.CHANNEL_ID_AUDIO_CACHE)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, another action or a missing extra ends the call with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // An empty key or path passes this check; only null is rejected.
        if (filename == null || filename.length() == 0 || key == null || path == null)
            return;

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map registered with AudioCacheService is changed in place, so the change is also
            // seen in memory. Otherwise the file is read, and a missing file starts an empty map.
            if (map == null) {
                final File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after loading and before changing the map, so a stopped service leaves both
            // the registered map and the file as they were.
            if (stopped) {
                broadcast(new Intent(BROADCAST_CANCELLED), key);
                return;
            }

            // Only the file name of PATH is kept; getPath later rebuilds the path under the cache
            // directory.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // May call the map's status listener on this worker thread.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException e) {
            broadcast(new Intent(BROADCAST_ERROR), key);
            return;
        }

        Intent saved = new Intent(BROADCAST_SAVED);
        saved.putExtra(EXTRA_PATH, path);
        saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is copied only when the extra exists, so otherwise SAVED carries no
        // AUTOPLAY_INTENT.
        if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT))
            saved.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcast(saved, key);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(final Intent intent, final String key) {
        // Every broadcast carries KEY, which is added here after the caller's own extras.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

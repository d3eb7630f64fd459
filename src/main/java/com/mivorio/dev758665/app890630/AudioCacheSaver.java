/*
 * onStartCommand puts the service in the foreground before each intent is queued, and
 * onHandleIntent then saves on the worker thread. The map must already be registered with
 * AudioCacheService, and it is written over the file in one pass. Every outcome is reported by one
 * broadcast, except a null intent or empty name, which sends none.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(filename) to that file in the app's files, then tells
 * the service by local broadcast {FILENAME}. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED      = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED  = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR      = "com.mivorio.dev758665.app890630.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME       = "com.mivorio.dev758665.app890630.extra.FILENAME";

    /** The channel AudioCacheService creates. */
    static final String CHANNEL_ID_AUDIO_CACHE      = "audio_cache";

    /** Set when the service is stopped before its work is done; the file is then not written. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued. The same notification id is reused,
        // so repeated starts update one notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, CHANNEL_ID_AUDIO_CACHE)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        if (filename == null || filename.length() == 0)
            return;

        // A missing registered map is reported as an error rather than written as an empty file.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // Checked before the file is opened, so a stopped service leaves the existing file
        // untouched.
        if (stopped) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        // Try-with-resources closes the stream before SAVED is sent, so the buffered bytes are
        // flushed by the time receivers hear of it.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        broadcast(BROADCAST_SAVED, filename);
    }

    @Override
    public void onDestroy() {
        // Set on the main thread and read on the worker thread, hence volatile.
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(final String action, final String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

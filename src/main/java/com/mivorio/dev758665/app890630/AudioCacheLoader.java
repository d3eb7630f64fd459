/*
 * Each intent is handled in turn on the IntentService worker thread. The named file under
 * getFileStreamPath is parsed with AudioCacheMap.read, and the map is registered only if the
 * service was not destroyed meanwhile. Exactly one broadcast reports each named request, whether
 * the file was loaded, missing, dropped or unreadable.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with
 * AudioCacheService.putCache under the file's name, then tells the service by local broadcast.
 * Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED             = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND     = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED          = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR              = "com.mivorio.dev758665.app890630.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME               = "com.mivorio.dev758665.app890630.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE       = "com.mivorio.dev758665.app890630.extra.MERGE_AND_DELETE";

    /** Set when the service is stopped before its work is done; the map is then not registered. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a missing or empty name, returns with no broadcast at all.
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        if (filename == null || filename.length() == 0)
            return;
        // Only echoed back in the broadcast; nothing here acts on it.
        final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, merge);
            return;
        }

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // Checked after the read, so a map parsed while the service was being destroyed is
            // dropped rather than registered.
            if (stopped) {
                broadcast(BROADCAST_CANCELLED, filename, merge);
                return;
            }
            AudioCacheService.putCache(filename, map);
            broadcast(BROADCAST_LOADED, filename, merge);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename, merge);
        }
    }

    @Override
    public void onDestroy() {
        // Set on the main thread and read on the worker thread, hence volatile.
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(final String action, final String filename, final boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        // Sent through LocalBroadcastManager, so only receivers in this process hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

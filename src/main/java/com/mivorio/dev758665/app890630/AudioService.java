package com.mivorio.dev758665.app890630;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    /** The player's state; sent and stored by name. */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /** The instance running in this process, for the playlist managers' hooks. */
    private static volatile AudioService runningService;

    private Playlist playlist;

    /** A playlist manager loaded a list from its file (called on the manager's thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager rebuilt a list from its resources (called on the manager's thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The running service takes the list when it has none or holds the same list. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null
                        && (service.playlist == null || service.playlist.isSamePlaylist(playlist))) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}

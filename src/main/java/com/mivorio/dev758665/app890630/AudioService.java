/*
 * Plays one Playlist at a time on the main thread. onStartCommand dispatches the action intents,
 * playTrack builds a fresh MediaPlayer for each track and prepares it asynchronously, and
 * onPrepared, onCompletion and onError move the state on. Every change of state, track or
 * now-playing text goes out by local broadcast, and the state is also copied into
 * playlist.playerState. When a PLAY names a list the service does not hold, it records the wanted
 * id and track and fires the caller's load PendingIntent; handOver later installs the loaded list
 * and starts that track.
 */
package com.mivorio.dev758665.app890630;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's folder, files and
 * streams by their uri, or a downloaded track from the audio cache. It is started with the actions
 * below, bound through a LocalBinder, and reports its state, position, now-playing text and errors
 * by local broadcast. At the end of a track it goes on as the playlist's shuffle and repeat modes
 * say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; sent and stored by name. */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /**
     * Every action, extra and broadcast name starts with the app's package, so they do not collide
     * with other apps' names.
     */
    private static final String PREFIX = "com.mivorio.dev758665.app890630.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Used both to create the channel on API 26+ and to build the notification, so the two must
     * stay equal.
     */
    private static final String CHANNEL_ID = "playback";
    /** The audio cache the screens keep their downloads in. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The instance running in this process, for the playlist managers' hooks. */
    private static volatile AudioService runningService;

    /** The kind of player the clients asked for; sent back with each state. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; the duration, position and seek
     * methods check it before touching the player.
     */
    private boolean prepared;
    /**
     * Set by playTrack: false for assets and cached files, true when the remote uri itself is
     * given to the player.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** A PLAY for a list not loaded yet: its id and track, played once the list arrives. */
    private String pendingPlaylistId;
    /**
     * -1 means the list's current track, as with EXTRA_TRACK_INDEX.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set by a PLAY that waits for its list and cleared by stop, so a list that arrives after STOP
     * does not start playing.
     */
    private boolean playWhenReady;

    /** A playlist manager loaded a list from its file (called on the manager's thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager rebuilt a list from its resources (called on the manager's thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes the list when it has none, holds the same list or waits for it;
     * a track waiting for the list then plays.
     */
    private static void handOver(final Playlist playlist) {
        // The hooks run on a manager's thread, so the work is posted to the main looper, where all
        // other service state is touched; runningService may be null by the time it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service == null || playlist == null) {
                    return;
                }
                // A list is awaited only when its id equals the id a pending PLAY recorded; a list
                // with a null id never is.
                boolean awaited = playlist.id != null && playlist.id.equals(service.pendingPlaylistId);
                // A list nobody waits for replaces the held one only if there is none or it is a
                // new copy of the same list, so another list loading in the background does not
                // take over playback.
                if (awaited || service.playlist == null || service.playlist.isSamePlaylist(playlist)) {
                    service.setPlaylist(playlist);
                }
                if (awaited) {
                    service.pendingPlaylistId = null;
                    // Example: a PLAY asks for track 3 of list "b" while "a" is held; when "b"
                    // arrives it is installed, the pending id is cleared, and track 3 plays if
                    // playWhenReady is still set and 3 is in range.
                    if (service.playWhenReady && playlist.isValidIndex(service.pendingTrackIndex)) {
                        service.playTrack(service.pendingTrackIndex);
                    }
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
        releasePlayer();
        // Cleared only when it still points to this instance, so an older instance's teardown does
        // not unset a newer one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type from a PLAY is kept for every later state broadcast; without the
            // extra, the old value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // When previous() returns false, the current track restarts from 0 instead of a
                // new one being prepared; seekTo does nothing if no track is prepared.
                if (playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    seekTo(0);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL advancing; when it returns false nothing changes and the current playback
            // goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate this service after killing it; a new start command is
        // needed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX (-1: the list's current one), resuming it when it is the
     * paused track. A PLAY for another list than the one held asks for that list first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The list id is checked first, so a PLAY for another list never moves the held list's
        // index.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped, and the held list is not played in its
            // place.
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                playWhenReady = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // Shows the wanted list's title while it loads, since no track is known yet.
                    setNowPlayingText(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load could not be sent, so the wait is cancelled and clients receive the
                    // exception text as an error.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // If the current index is not valid, next(MANUAL) is asked to choose one; the index is
            // then read again and checked below before anything plays.
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        // Playback resumes only when the track asked for is the same item as the paused, prepared
        // one; any other track, or any state but Paused, builds a new player.
        if (state == PlaybackState.Paused && prepared && currentItem != null
                && currentItem.isSameItem(playlist.getItem(index))) {
            // Keeps the list's current index in step with the resumed track.
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Releasing first also clears prepared, so the getters return -1 until the new player
        // reports onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // An empty or missing title shows the uri instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        // Sent before preparing, so clients can show the new track while it is still Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and uri "a.mp3" open the asset "rock/a.mp3"; with no
                // folder, the uri is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                // The AssetFileDescriptor overload exists only from API 24; older releases take
                // the descriptor with its offset and length, because the asset is a slice of a
                // larger file.
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // Each asset track opens its own descriptor, which is closed once the data source
                // is set.
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // A cached path is used only if the cache map knows the uri; an empty string
                // stands for none.
                String cached = cache != null && cache.isCached(currentItem.uri)
                        ? cache.getPath(currentItem.uri) : "";
                // Example: an entry whose file is gone gives a path that is not a file, so
                // streaming becomes true and the uri is played over the network.
                streaming = cached.length() == 0 || !new File(cached).isFile();
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
            setState(PlaybackState.Preparing);
            // The notification takes its title from nowPlayingText, which was set above for this
            // track.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Preparation is asynchronous; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // openFd and setDataSource throw IOException for a missing asset or a bad path; the
            // track then fails with the exception text.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // From here on, the position, duration and seek methods use the player.
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the next one as the modes say, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC advancing lets the playlist apply its shuffle and repeat modes; when it
        // returns false the whole service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail(getString(R.string.audio_error_playing, nowPlayingText));
        return true;
    }

    private void fail(String message) {
        // Releases the player before reporting Stopped, but unlike stop it keeps the service
        // running and leaves playWhenReady as it was.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(message);
    }

    private void pause() {
        // Only a Playing player is paused; a Preparing or Stopped player is left alone.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while paused, even though the service leaves the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared so that a list still loading will not start playing when it arrives.
        playWhenReady = false;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
        // Stops the started service; clients that are still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also stored on the playlist, so whoever holds the list can read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so receiver filters that name it still
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification shown while playing; it reopens the list's screen. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists changes nothing, so this runs on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open;
        // Opens the list's own screen when the list names one, with an extra that marks the
        // launch; otherwise it opens the app's launch activity.
        if (playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.name)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a list; the same list in a new copy keeps the track being played current. */
    public void setPlaylist(Playlist playlist) {
        // Example: a reloaded copy of the held list with the playing uri at index 5 gets 5 as its
        // current index, so next and previous go on from the track being heard; the same object or
        // a different list is taken unchanged.
        if (playlist != null && playlist != this.playlist && playlist.isSamePlaylist(this.playlist)
                && currentItem != null && playlist.indexOf(currentItem) != -1) {
            playlist.setCurrentIndex(playlist.indexOf(currentItem));
        }
        this.playlist = playlist;
    }

    /** Whether a track arriving with its list starts playing. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes over the network, not from an asset or the audio cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in milliseconds, -1 when none is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, -1 when none is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // The broadcast carries the requested millis, not the position the player ends up at.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }
}

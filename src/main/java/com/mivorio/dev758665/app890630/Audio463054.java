/*
 * Runs a playlist screen that builds or loads a track list, shows it in a RecyclerView, drives
 * AudioService and AudioCacheService, and mirrors their broadcasts in a control bar. Loading goes
 * through Audio463054_PlaylistManager, whose broadcasts swap in the new list and hand it to the
 * service through syncServicePlaylist. onStart binds both services and registers four local
 * receivers, and onStop undoes each step. Because the services connect asynchronously, the shared
 * playlist and service fields are null-checked almost everywhere. Context menu entries carry the
 * action as group id and the list index as item id, and track info runs through two managed
 * dialogs.
 */
package com.mivorio.dev758665.app890630;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio463054 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves every instance of the screen; isParentReachable asks it
     * whether the theme named "material" is active for this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Starts at -1 as a not-yet-set marker. onCreate replaces it with the theme's accent color.
     * The share paths pass that color to ThemeInfo.getAppName when no track text can be built.
     */
    int themeColor = -1;

    /**
     * Both hold -1 when no sound-setting request is pending. They carry a request code and a
     * track's list index across the rationale dialog, the runtime permission callback and the
     * write-settings screen; pendingPermType is passed as startSetSound's position argument, not
     * as a ringtone type. Every outcome resets them.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart. The intents and service fields set in
     * this class use player type 0 rather than this value.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Created lazily on the first showToast and then reused, so a new message replaces the text of
     * the same toast instead of adding another one.
     */
    private Toast toast = null;
    /**
     * Set only from onToolbarSwatchReady, and only when the swatch color is not -1; it becomes the
     * background of the music control bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing.
     * Receivers compare it with the no_track string to decide whether to blank the title, and
     * updatePlayerUi uses it to decide whether to rewrite the title. It is saved and restored with
     * the instance state.
     */
    private String statusText;
    /**
     * The active and inactive tints start equal, and applyThemeColors replaces both. The active
     * color tints the transport controls and any shuffle or repeat mode that is on; the inactive
     * color tints modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set from the binder's service reference when the playback connection comes up. It is cleared
     * only in onDestroy, so after a disconnect it can still point at the old service. The
     * reference's get may yield null, which is why most users check it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection is up. bindRequested turns true when bindService
     * is called and stays so until onStop. onStart and playTrack check both flags so a bind still
     * pending is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Used as showDialog ids: 3 for the progress dialog while track info loads, 2 for the track
     * info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Feature switches for the track context menu: each gates both adding its entry in
     * onCreateTrackContextMenu and acting on it in onContextItemSelected. With shareEnabled false
     * the share entry never appears. shareMenuEnabled decides whether the toolbar share item
     * survives onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * These views are looked up lazily with findViewById when first needed. onStop nulls
     * trackTitleView and seekBar so the next screen start looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local broadcasts stay inside this app's process. The four receivers are registered through
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Visibility phase of the current-time label while paused. It starts false, so the first tick
     * hides the label.
     */
    private boolean blinkState = false;
    /**
     * Each tick sets the current-time label from blinkState and then flips it: false hides the
     * label and true shows it, so ticks alternate hidden, shown, hidden. The Paused state calls
     * start on it. resetBlink calls stop and forces the label visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }

        }
    });

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Copies the service position into the seek bar and time label. It then posts itself again
     * after 1000 ms, but only while the service is playing. A pause or stop ends the loop, and
     * updatePlayerUi starts it again when playback runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Exits quietly when the service has not connected or onStop dropped the seek bar,
            // which also ends the repeat chain.
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report, so the label falls back to
            // 0:00 instead of a formatted time.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the playback broadcasts registered in onStart: state, position, now-playing text,
     * track change and error. Everything is ignored unless the service is playing this screen's
     * playlist, so another list's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore notifications from a player that's not connected to this activity.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.STATE");
                intent.getIntExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // onStop nulls seekBar, so it is looked up again here. The title is blanked
                    // unless it already shows no_track, so a stopped player leaves either the
                    // no-track text or nothing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi sets the seek range, position and times and restarts the
                    // progress loop. The blink is then stopped so the time stays steady.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // A paused player shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // While a track prepares, the pause button shows, the title switches to the
                    // service's now-playing text right away, and the position restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which moves the bar to the start.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev758665.app890630.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. A non-empty text is blanked instead
                // when the service is already stopped and the title isn't no_track, matching the
                // Stopped case. Example: text "Song A" arriving after Stopped, while "Song A" is
                // still shown, sets the title to "".
                String value = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.NOW_PLAYING_TEXT");
                if (value != null && value.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                } else {
                    value = getString(R.string.no_track);
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev758665.app890630.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; without a message the title is left as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * cacheBound is set from bindService's return value in onStart and again on connection. A bind
     * the system refuses is therefore tried again on the next start.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl pendingUnbind;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Handles the cache broadcasts registered in onStart: LOADED, STATUS_CHANGE, DOWNLOADED and
     * DELETED. Only LOADED with a connected cache service starts a fresh CacheSyncTask. Every one
     * of these actions redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is synced with the list; every cache change redraws the rows.
            if ("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheService != null) {
                // The previous sync is cancelled first so only one task at a time rewrites cache
                // states. A cancelled task stops its loop at the next track and skips its redraw.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio463054.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles Audio463054_PlaylistManager broadcasts. A loaded or expanded list replaces this
     * screen's playlist and is handed to the service. A list that couldn't be loaded triggers
     * expansion, and an expansion error stops the toolbar spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It asks whether the service has no list,
                // or holds the same source as the list this screen showed until now; only then is
                // the loaded list handed over again below.
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are read before the swap and written onto the loaded list, so
                // a loaded copy never overrides the user's stored shuffle and repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager passes the list through its static slot rather than in the
                // broadcast. A null slot leaves everything as it was.
                Playlist loaded = Audio463054_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Runs after playlist was reassigned, so the isEqualTo test inside compares
                    // the service's list with the loaded one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, which reads it from the
                    // static slot that savePlaylist fills.
                    savePlaylist();
                    // Hands the list over again with the player type reset, since
                    // syncServicePlaylist may have returned early.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // If we're paused, blink the current position.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the track resources.
                // expandPlaylist also starts the spinner, which the EXPANDED or ERROR broadcast
                // stops.
                expandPlaylist();
            } else if ("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that no save follows, because
                // expandPlaylist asked the manager to save after expanding. The spinner stops
                // whether or not a list arrived.
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loaded = Audio463054_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, or valueOf throws. Only
                // ERROR_EXPANDING does anything: it stops the spinner that expandPlaylist started.
                // Load and save errors change nothing here.
                String status = intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track selected if the service's playlist has the same source.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a connected service or a loaded list.
        if (audioService != null && loaded != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareSync();
                // When the service's list equals the screen's list, which is now the loaded one,
                // the index search is skipped. A list from a different source is left in the
                // service untouched, and the method returns before setPlaylist.
                if (oldPlaylist.isEqualTo(playlist) == false) {
                    if (oldPlaylist.isSamePlaylist(loaded) == false) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first as
                    // the same object and then by URI. Example: the service plays the item at
                    // index 4 of its old list and the loaded list holds that URI at index 2, so
                    // the loaded list's current index becomes 2.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                // If we didn't find the same object, try looking for the same URI.
                                index = loaded.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, which savePlaybackState
                // later stores under playerState.
                loaded.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the player type starts over
            // with every handover.
            audioService.setPlaylist(loaded);
            // Hands over the list even when the service had none before, resetting the player type
            // each time.
            audioService.playerType = 0;
        }
    }

    /**
     * When the playback service connects, the UI is refreshed and a paused player of this list
     * starts blinking. The two playlists are then reconciled, and any pending auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            // get on the reference can return null, leaving audioService null; the later blocks
            // check for that.
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this list shows the blinking time as soon as the screen
            // reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list without
                // starting playback.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // A service already holding the same source keeps its own list instance. The
                    // screen adopts it and gives it to the adapter, so both share one current
                    // index and order.
                    playlist = oldPlaylist;
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A track requested through the AutoPlayTrack intent extra wins over
                // refreshPending. Each is cleared after one use, so a later reconnect doesn't
                // restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it gets audio_cache.dat as its current file and this
     * screen's own cache file name through mergeAndDelete. A CacheSyncTask then starts to
     * reconcile the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio463054_cache.dat");
            // The list is synced with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio463054.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; cacheService keeps its last reference.
            cacheBound = false;
            pendingUnbind = null;
        }
    };

    private boolean retainingConfig;
    /**
     * True when the track resources need expanding through Audio463054_PlaylistManager. It
     * survives recreation in the saved state. It decides whether onStop saves the list and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. It may be built in onCreate, replaced by the manager's loaded or
     * expanded list, or swapped for the service's own instance when that has the same source. It
     * stays null until one of those happens.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * refreshPending is cleared in onCreate and after each auto-play; when set, a connection or a
     * view refresh may play track 0. needRefresh decides whether the toolbar keeps its refresh
     * item, and it is saved with the instance state.
     */
    private boolean refreshPending;
    private boolean needRefresh;

    /**
     * refreshItem is the toolbar refresh item, or null before the menu exists or after the item
     * was removed. progressActive records a spinner request made while refreshItem was null, and
     * onCreateOptionsMenu replays it. Example: expandPlaylist runs before the menu exists and sets
     * progressActive; the later menu build calls startRefreshing, which shows the spinner and
     * clears the flag.
     */
    private MenuItem refreshItem;
    private boolean progressActive;

    /**
     * Maps the three RingtoneManager types to their label strings for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // The track info loaders call this when the data is ready.
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The loader fields are cleared first. After that, onSaveInstanceState no longer records a
        // fetch in progress, and the progress dialog's cancel has no task left to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) builds it afresh through
                    // onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Null and the shared TrackInfo.empty() object, compared by identity, both
                    // mean no stream data: the title is the item's title alone and the stream
                    // section stays empty. With data, a non-empty song title is appended after a
                    // blank line. Example: item title "Radio" and song "Tune" give "Radio", two
                    // line separators, then "Tune".
                    if (info != null && info != TrackInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero stream status counts as online. The listener counts and
                        // bitrate follow, each on its own line.
                        String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top for a new dialog; only a saved state restores
                    // another offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * State of the two track info dialogs. trackInfoTask and trackInfoItem describe a fetch in
     * progress, and the string fields fill the info dialog. The item, the strings and the flags
     * are saved with the instance state so a dialog survives recreation.
     */
    InfoLoaderTask trackInfoTask;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose info fetch returned nothing; hasNewHtml compares against
     * it. It is volatile because the loader callback writes it and dialog code reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; its OK button and its cancel clear it. onPrepareDialog
     * fills the dialog only when it is set, and onSaveInstanceState records the scroll offset only
     * then.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Codes 1 to 3 key both the switch in requestSoundPermission and the one in
     * onRequestPermissionsResult, one code per sound type. Code 50 marks the write-settings screen
     * in onActivityResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_ACTIVITY = 50;


    /**
     * Records the request first, because the rationale dialog's handler and
     * onRequestPermissionsResult read the stored values later. With storage permission already
     * granted, the sound is set at once and the pending state cleared. Otherwise a rationale
     * dialog or the system prompt follows, and the result arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int requestCode, final int soundType) {
        pendingPermRequest = requestCode;
        pendingPermType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK asks the system for the permission with the stored code, and
                                // the answer comes to onRequestPermissionsResult, which reads
                                // pendingPermType. The negative button and a cancel drop the
                                // pending request.
                                ActivityCompat.requestPermissions(Audio463054.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt comes up directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // soundType here is the track's list index, passed as startSetSound's position; the
            // request code picks the RingtoneManager type.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    startSetSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    startSetSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }


    /**
     * Used when the app may not change system settings yet. OK opens the system write-settings
     * screen for this package, and onActivityResult continues with the stored request. The
     * negative button and a cancel drop it.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingPermRequest = requestCode;
        pendingPermType = soundType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev758665.app890630"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Applies the mode to the service and to this screen's list, retints the indicator, and stores
     * the name under REPEAT_MODE with a synchronous commit. The message is shown only when it is
     * non-empty. getRepeatMode reads the stored value first, so it wins over either list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when the mode
     * is SHUFFLE; SEQUENTIAL doesn't reorder either list here. The value is stored under
     * PLAYLIST_MODE with a synchronous commit, and the message is shown if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no screen list, or when
                // hasSameOrder reports that it doesn't already match the screen's freshly shuffled
                // order.
                if (playlist == null || audioPlaylist.hasSameOrder(playlist) == false) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive. SHUFFLE only
     * switches the tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored preferences win, with OFF when the key is missing; an unknown stored name makes
     * valueOf throw. The playlist, service and OFF fallbacks run only if getPrefs returns null,
     * since valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat live in this named file, while the scroll position and playback state go
     * to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev758665.app890630.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URI except the last one whose live info fetch failed. Example: a fetch
     * for stream U returns nothing, so lastBadHtml becomes U, and the next info request for U
     * shows the dialog without fetching. A successful fetch clears lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && (uri.equals(lastBadHtml) == false));
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which value; only
     * BUTTON_POSITIVE proceeds.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and the service
     * holds this screen's list; every other case shows play. Example: with the service on another
     * list, updatePlayPauseButtons(true) still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show ? isPlayingThisPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each of the three setters looks its view up once and keeps it; a missing view only skips the
     * text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so receivers and the saved state still
     * see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * -1 means no toolbar text color yet, so the active color comes from the toolbar theme's
     * primary text. The inactive color is the theme's secondary text color, or the active color
     * when no toolbar theme resolves. Shuffle and repeat start inactive until their indicators are
     * updated (at the end).
     */
    private void applyThemeColors(int pri) {
        // -1 is the not-set marker used by onCreate and passed through by onToolbarSwatchReady.
        // When no toolbar theme resolves, it leaves activeColor as it was.
        if (pri == -1) {
            int themeId = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeColors.getPrimaryTextColor(ThemeColors.getThemedContext(this, themeId));
            }
        } else {
            activeColor = pri;
        }
        inactiveColor = activeColor;
        int themeId = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeColors.getSecondaryTextColor(ThemeColors.getThemedContext(this, themeId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the selected track to SetRingtoneService to be set as the given sound type.
    private void startSetSound(int pos, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a file rather
        // than a live stream, and a phone radio when the type is a ringtone. Each failure shows a
        // toast. Only when all pass does SetRingtoneService get the item, the list's folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can still set notification and alarm sounds,
                        // but not a ringtone.
                        if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * with no phone radio, returns false, which hides and refuses the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes index current in this screen's list, hands the list to the service and sends its play
     * action with the index. Nothing is sent when the adapter is missing or can't supply the item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Without a connected service the selection changes but nothing plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            // The explicit intent to the service's own class starts it, and below it also serves
            // as the bind intent.
            Intent intent = new Intent(audioService.getPlayAction(), null /* uri */, Audio463054.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes updatePlayerUi rewrite the title from the service's
            // now-playing text, because a null trackTitleView is one of its refresh conditions.
            trackTitleView = null;
            // Binds only when no connection exists yet. bindRequested is set so onStop unbinds
            // even if the connection never comes up.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * At most one sync runs at a time; the cache receiver and onStop cancel it before replacing or
     * dropping it.
     */
    private CacheSyncTask cacheSyncTask;
    // Brings the cache state of every playlist track in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services right away. The task holds a strong reference to the activity until it ends.
         */
        Audio463054 activity;

        /**
         * Walks this screen's list and returns whether any cache entry changed. Without a playback
         * service it only checks downloaded files against the disk. With one it also starts queued
         * downloads and marks the current track as playing, streaming or paused, and other tracks
         * as stopped. isCancelled is checked before each track.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is not allowed, fileExists stays false. Every entry marked
                // downloaded then loses that flag, and every DOWNLOADED status returns to NONE.
                boolean cached = CacheSettings.isCachingAllowed();
                boolean qued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. Example: the
                                // entry names a file that no longer exists under the cache path,
                                // so setDownloadedFlag(uri, false) runs and the rows redraw.
                                if (item.downloaded == true) {
                                    boolean fileExists = false;
                                    if (cached && activity.cacheService != null) {
                                        String filename = item.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String fullPath = activity.cacheService.getCachePath(filename);
                                            if (new File(fullPath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists == false) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry with DOWNLOADED status but no flag is repaired: the
                                    // flag is set when the file exists, and otherwise the status
                                    // goes back to NONE.
                                    if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cached && activity.cacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String fullPath = activity.cacheService.getCachePath(filename);
                                                if (new File(fullPath).exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (fileExists == true) {
                                            activity.cacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // When the service plays another list, playingTrack is AudioItem.empty(), so
                    // no track of this list matches and none is marked as playing.
                    Playlist playingPlaylist = activity.audioService.getPlaylist();
                    boolean playlistMatches = activity.playlist.isSamePlaylist(playingPlaylist);
                    AudioItem playingTrack = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean trackMatches = track.isSameItem(playingTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded == true) {
                                    boolean fileExists = false;
                                    if (cached && activity.cacheService != null) {
                                        String filename = item.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String fullPath = activity.cacheService.getCachePath(filename);
                                            if (new File(fullPath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists == false) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cached && activity.cacheService != null) {
                                        String filename = item.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String fullPath = activity.cacheService.getCachePath(filename);
                                            if (new File(fullPath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists == true) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status read into item at the start of this track,
                                // before the file checks above.
                                CacheItem.CacheState cacheState = item.status;
                                // With auto-download on, a queued track that is cacheable and not
                                // a live stream starts downloading. Otherwise, a track still
                                // marked PLAYING or STREAMING that isn't the service's current
                                // track of this list is set to STOPPED.
                                if (qued == true && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() == true && track.source.isLiveStream() == false) {
                                        activity.cacheService.startDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (playlistMatches == false || trackMatches == false)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its status from the player:
                            // STREAMING or PLAYING by isStreaming while playing, and PAUSED while
                            // paused. Either case sets changed on every pass, so the rows redraw.
                            // A stopped player leaves the status as it was.
                            if (playlistMatches == true && trackMatches == true) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState cacheState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            Boolean status = new Boolean(changed);
            return status;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows redraw only when something changed and the task wasn't cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() == false && changed == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores in the manager's static slot a list built from the asset path and the current modes,
     * without calling addTracks. It then sends EXPAND with the track resource ids and asks the
     * manager to save the result to Audio463054_playlist.json. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio463054_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio463054/playlist_890630_758665_463054";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio463054_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio463054_track_files);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio463054_track_titles);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio463054_track_descriptions);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio463054_track_types);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463054_playlist.json");
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its list. It then scrolls to the
     * first row saved by savePlaybackState, or to 0 when none was saved. With a list and a
     * service, it may auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio463054));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play doesn't interrupt: it runs only when the service is stopped, or paused
                // on a different list. Example: the service is paused on this same list, so the
                // request is dropped, but autoPlayIndex is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * The manager takes the list from its static slot, so the slot is filled before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.action.SAVE", null,
                Audio463054.this, Audio463054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463054_playlist.json");
        Audio463054_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the time visible, so the label can't stay hidden after a pause
     * ends. With no time view yet, nothing happens.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item as "title (album, artist, year)", listing only the
     * non-empty fields and dropping the parentheses when none exists, then adds the URI for
     * cacheable items. Example: title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". A null item gives empty text, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String album = "";
        String artist = "";
        String year = "";
        String subtext = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                // Only add parens if we have at least one field.
                boolean albumHasText = (album != null && album.length() > 0);
                boolean artistHasText = (artist != null && artist.length() > 0);
                boolean yearHasText = (year != null && year.length() > 0);
                if (albumHasText || artistHasText || yearHasText) {
                    subtext = title + " (";

                    // At least one of these exist.
                    if (albumHasText) {
                        subtext += album;
                        if (artistHasText) {
                            subtext += ", " + artist;
                        }
                        if (yearHasText) {
                            subtext += ", " + year;
                        }
                    } else if (artistHasText) {
                        subtext += artist;
                        if (yearHasText) {
                            subtext += ", " + year;
                        }
                    } else if (yearHasText) {
                        subtext += year;
                    }
                    subtext += ")";
                } else {
                    subtext = title;
                }
                if (item.isCacheable()) {
                    if (subtext.length() > 0) {
                        subtext += " ";
                    }
                    subtext += item.uri;
                }
            } else {
                // Without a title, the URI alone is used if there is one.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    subtext = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, subtext);
    }

    /**
     * Clears the spinner and any pending spinner request.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * With the menu built, the spinner shows at once; before that, the request is remembered in
     * progressActive for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * True only with a service, a list, and a service list from the same source as this screen's.
     * Most receivers and controls act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up afresh each time,
     * and without one nothing else is touched. When the service plays this list, the bar is
     * enabled, sized and positioned; otherwise everything resets to no track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's maximum is the duration, in the same units as getCurrentPosition, so
                // progress maps directly to position.
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten from the service only when there is no title view yet, no
                // text, or the no_track text. An error message or a blank title stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int pos = audioService.getCurrentPosition();
                String timeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                // The total time shows 0:00 when the service reports a duration of -1.
                timeText = "0:00";
                int len = audioService.getDuration();
                if (len != -1) {
                    timeText = TimeFormatter.format(len);
                }
                setTotalTimeText(timeText);

                // Restarts the once-a-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                    // A pause's blink may still run if playback resumed while the screen was away.
                    resetBlink();
                }
            } else {
                // Not prepared yet: progress stays at 0, but the bar remains enabled.
                seekBar.setProgress(0);
            }

            // A new listener is set on every call. A user drag seeks the service only while it
            // plays this list; the time label follows the drag whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The service is missing or plays another list. The bar is disabled, the controls,
            // times and title reset to no track, and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. The first service connection or
     * playlist refresh that can use it clears it.
     */
    private int autoPlayIndex = -1;

    /**
     * Inflates the controls, wires the buttons and the list, and restores dialog and title state.
     * It then either asks the manager to load a saved list or builds the list straight from the
     * track resources. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio463054_activity_title);
        // setInflatedId(NO_ID) lets the inflated layout keep its own id instead of taking the
        // stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // most handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set, so the accent color is taken only once per instance.
        if (themeColor == -1) {
            themeColor = ThemeInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // The keys match those written in onSaveInstanceState. A saved trackInfoItem means a fetch
        // was in progress, and a saved title is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager isn't already loading, an expandable list is requested as a LOAD of the
        // saved JSON file, and the answer arrives in PlaylistManagerReceiver. A plain list is
        // built here from the resources and shown at once.
        if (Audio463054_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio463054_track_types, R.array.Audio463054_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is passed as the maximum age of
                // the saved file.
                long maxMillisecs = 24 * 60 * 60 * 1000;
                // While a track info dialog is shown or being fetched, the maximum age becomes 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxMillisecs = 0;
                }
                Intent msgIntent = new Intent("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.action.LOAD", null,
                        this, Audio463054_PlaylistManager.class);
                msgIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463054_playlist.json");
                msgIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
                startService(msgIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio463054/playlist_890630_758665_463054";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this, R.array.Audio463054_track_files,
                                R.array.Audio463054_track_titles, R.array.Audio463054_track_descriptions,
                                R.array.Audio463054_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy with this list already. On a first creation the flags are
            // recomputed from the resources, since a recreated screen restored them. An expansion
            // in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio463054_track_types, R.array.Audio463054_track_files);
            }
            if (Audio463054_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAds();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // Theme colors apply now. onToolbarSwatchReady applies them again with the toolbar's text
        // color once that is known.
        applyThemeColors(-1);
    }

    /**
     * Only a grant sets the sound, using the stored track index; a denial does nothing. Other
     * request codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * After the write-settings screen returns, the stored request continues to the storage
     * permission step if writing is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_ACTIVITY) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestSoundPermission(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs before each showDialog. For the info dialog it copies the trackInfo fields into the
     * view; for the progress dialog it starts the loader for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // In the track info dialog, each section is shown
            // only when its text is non-empty; otherwise its heading, line and text are hidden
            // together.
            case DIALOG_TRACK_INFO: {
                // trackInfoView exists only after onCreateDialog inflated it. An empty title shows
                // the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View line = null;
                    View section = null;
                    section = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    section = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    section = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    section = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    section = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (section != null) {
                            section.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // A progress dialog with no item is cancelled and removed in a posted runnable,
                // which runs after the current show finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                }
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else {
                    if (item.source.isLiveStream()) {
                        // A live stream is fetched from its URI unless the last fetch of that URI
                        // failed. The callback records a failure in lastBadHtml and clears it on
                        // success, and both paths end in showTrackInfo.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            InfoLoaderTask.InfoLoaderTaskCallback callback = new InfoLoaderTask.InfoLoaderTaskCallback() {
                                @Override
                                public void handle(TrackInfo info) {
                                    if (info != null) {
                                        lastBadHtml = null;
                                        showTrackInfo(item, info);
                                        return;
                                    }
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, null);
                                }
                            };
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Files go through Audio463054_TrackInfoCallback, with an asset loader for
                        // bundled items and a file loader otherwise.
                        trackInfoItem = item;
                        InfoLoaderTask.InfoLoaderTaskCallback callback = new Audio463054_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            AssetFileDescriptor assetFD = null;
                            try {
                                String folder = null;
                                String path = item.uri;
                                String foldPath = playlist != null ? playlist.folder : null;
                                if (foldPath != null && "".equals(foldPath) == false) {
                                    folder = foldPath;
                                }
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. Example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; with no folder, "a.mp3" is opened as is.
                                String fullpath = folder != null ? folder + "/" + path : path;
                                assetFD = this.getAssets().openFd(fullpath);
                                task.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                // An asset that can't be opened clears the loader fields and posts
                                // Audio463054_ShowItemInfo for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio463054_ShowItemInfo(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Creates each managed dialog once per removeDialog cycle. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Shows the track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
                normalDialog.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return normalDialog.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // This is displayed when we try to get track info.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait stops the loader and removes the dialog, so the next info
                // request builds a new one. Without a running task, the cancel leaves the fields
                // alone.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio463054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen is reachable depends on whether the "material" theme is active, as
     * the shared checker reports.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAds();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playback and cache services, registers the four local receivers and refreshes the
     * controls; onStop undoes each step. audioService may still be null here, so updatePlayerUi
     * can show no track until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);

        // Skips the bind when one is up or still pending, so a start during a pending connection
        // doesn't bind twice.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev758665.app890630.audio.action.START", null, Audio463054.this, AudioService.class);
            service.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            cacheBound = bindService(new Intent("com.mivorio.dev758665.app890630.AudioCache.action.START", null, Audio463054.this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.ERROR");
            // Broadcasts that carry the default category still match these filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463054.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the cache sync
     * before its services go away. It then unbinds, unregisters every receiver, drops cached views
     * and clears the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Audio463054_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection was only requested, since bindService was already
        // called.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Writes the first fully visible row as listIndex, using 0 when the layout manager reports -1.
     * It also writes the list's player state name and current index to this activity's private
     * preferences. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentScrollPosition == -1) {
                currentScrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", currentScrollPosition);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Ads refresh on restart only for an expandable list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    /**
     * The info loader is cancelled before teardown, and audioService is cleared so later code
     * finds no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is captured only
     * while the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item stays only when shareMenuEnabled, always shown as an action with the share
     * icon. The refresh item stays only when needRefresh, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(shuffleResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions handled here return true. Anything not handled goes to the superclass, whose answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                // Tell the running service to stop.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio463054.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String itemText = "";
                // With a prepared service, the text is listening_to with its now-playing text,
                // skipped when that is empty or no_track, plus the URI for a cacheable item.
                // Otherwise it comes from this list's current item. Empty text falls back to the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && itemTitle.equals(getString(R.string.no_track)) == false) {
                        itemText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isCacheable() == true) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        itemText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, ThemeInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the refreshed list reopens at the same
                // row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only when a list exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged. The text color is always
     * passed on, and -1 there means the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the list to the service and sends its play action with the list's current
            // index, or 0 when there is no list.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null /* uri */, Audio463054.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio463054.this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio463054.this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // While the service plays this list, prev and next go to the service. Otherwise
                // they only move this list's selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio463054.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio463054.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode prev = getRepeatMode();
                switch (prev) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Row taps arrive here from the adapter; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry's group id names the action and its item id is the list index, which
     * onContextItemSelected decodes. Which entries appear depends on the feature flags, telephony
     * for the ringtone, the cache state, and whether the row is the service's current track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache entries follow the track's cache state; pause, stop and rewind act on the
            // service's current track of this list.
            if (item != null && CacheSettings.isCachingAllowed()) {
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (item.isCacheable() && item.source.isLiveStream() == false) {
                    // A downloaded file offers play-from-cache and delete, and a queued or running
                    // download offers cancel. Anything else offers download and play, download, or
                    // stream.
                    if (cacheItem.downloaded) {
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_play_cache);
                        menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_cached);
                    } else if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                        menu.add(15, listIndex, 0, R.string.audio_context_menu_play_stream);
                    }
                }
            }
            // playlist is non-null here because the outer check requires it. Pause appears only
            // while playing; stop and rewind appear while playing or paused.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                if (audioService.isPlaying()) {
                    menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                }
                if (audioService.isPlaying() || audioService.isPaused()) {
                    menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * The item id carries the list index from onCreateTrackContextMenu and the group id the
     * action; an item id of -1 goes to the superclass. Groups that break out of the switch still
     * return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound. The storage permission is asked next when system settings
            // may be written; otherwise the write-settings screen comes first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else{
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else{
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                    return true;
                }
                break;
            // Share builds the listening text for the row's item. A missing list or item shows a
            // toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play builds a PLAY intent for AudioService carrying this index, the
            // list id, the manager prefix, the title and a pending LOAD intent for the list file.
            // It wraps that intent in a PendingIntent and hands it to the cache download as the
            // autoplay intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (audioItem.source.isLiveStream() == false) {
                            // Each PendingIntent gets a fresh IdGenerator request code. These
                            // intents differ only in extras, so a repeated request code would make
                            // the system return an earlier PendingIntent.
                            int id = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playerIntent = new Intent("com.mivorio.dev758665.app890630.audio.action.PLAY",
                                    null, Audio463054.this, AudioService.class);
                            playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", index);
                            playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_ID", playlist.id);
                            }
                            playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_MANAGER_PREFIX", Audio463054_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio463054_PlaylistManager.newLoadIntent(this, "Audio463054_playlist.json");
                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playerIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, id, playerIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent carries the URI and the autoplay
                                // intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Download only, without autoplay; live streams and items that aren't cacheable fall
            // through.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (audioItem.source.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Play-from-cache and stream both call playTrack.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the service's current track of this list; other rows fall
            // through.
            case 16: {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSamePlaylist = this.playlist.isCurrentIndex(index);
                    }
                }
                if (isSamePlaylist) {
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio463054.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            case 17: {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSamePlaylist = this.playlist.isCurrentIndex(index);
                    }
                }
                if (isSamePlaylist) {
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio463054.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            // Rewind seeks the service to 0 when the row is its current track of this list, and
            // resets the cache progress. Any other row only has its stored progress reset. The
            // rows then redraw.
            case 18: {
                boolean changed = false;
                if (audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean skipped = isSamePlaylist && this.playlist.isCurrentIndex(index);
                    if (skipped) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the loader that ends in showTrackInfo.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}

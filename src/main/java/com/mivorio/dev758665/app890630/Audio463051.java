/*
 * Shows one audio playlist as a scrolling list with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, time and title labels), while playback runs in AudioService and
 * downloaded copies are tracked by AudioCacheService. The playlist is either built at once from
 * the screen's resource arrays or loaded, expanded and saved as a JSON file by
 * Audio463051_PlaylistManager, whose results arrive as local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop undoes each step, so service and
 * broadcast callbacks reach only a started screen. The playlist field is shared by every part, and
 * isPlaylistPlaying compares it with the service's playlist to decide whether player events and
 * controls apply here. A per-row context menu handles ringtone setting through permission steps,
 * sharing, track-info dialogs, cache actions, and pause, stop or rewind.
 */
package com.mivorio.dev758665.app890630;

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

/**
 * Acts as the click listener for the control buttons. Through refreshPlaylistView it is also the
 * row-click and context-menu listener for PlaylistAdapter, so row taps arrive in onTrackSelected
 * and menus are built in onCreateTrackContextMenu.
 */
public class Audio463051 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * onCreate assigns it before onStart binds services or registers receivers. Several callbacks
     * call getAdapter on it without a null check, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and refreshPlaylistView uses it
     * to scroll back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These six strings hold the text of the track-info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog copies them into trackInfoView, and onSaveInstanceState and onCreate carry
     * them across a recreation so the dialog can be drawn again.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * onCreateDialog inflates a new one each time it builds dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view's offset. It is null until that dialog has been
     * created once.
     */
    private View trackInfoView = null;
    /**
     * Vertical offset of the info dialog's scroll view. showTrackInfo resets it to 0 for new info,
     * and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY = 0;
    /**
     * The last text passed to setTrackTitle. Several branches compare it with the no_track string
     * to decide whether a new title may replace it. It is saved and restored with the instance
     * state.
     */
    private String statusText = null;

    /**
     * True while dialog 2 is meant to be visible. showTrackInfo sets it and the dialog's OK and
     * cancel listeners clear it. A restored true value also makes onCreate pass a zero max age to
     * the playlist load.
     */
    boolean showingTrackInfo = false;

    /**
     * Tint for the play, pause, previous and next icons and for the time and title labels, and for
     * shuffle and repeat when their mode is on. applyToolbarColor overwrites the starting value.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while their mode is off. applyToolbarColor derives it from the
     * toolbar theme's secondary text color when that theme attribute resolves.
     */
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * The list this screen shows. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it. onServiceConnected may swap it for the service's own instance of the same
     * playlist, so both sides share one current index.
     */
    private Playlist playlist = null;

    /**
     * The track whose info dialog 3 is loading. It is set before showDialog(3) and cleared when
     * the info arrives, on a load error or on cancel. It is saved as a parcelable so a recreated
     * screen resumes the load.
     */
    AudioItem pendingItem = null;
    /**
     * Loader task that onPrepareDialog starts for dialog 3. The progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    InfoLoaderTask currentTask = null;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance. isParentReachable asks it whether the
     * "material" theme is active.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * then installs the spinner. It is saved and restored with the instance state.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it when the track
     * arrays are expandable, which is the case where the manager service can rebuild the list.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu; showRefreshProgress and hideRefreshProgress
     * swap its action view. It is null when the item was removed or before the menu is built.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * True when the track arrays describe a playlist that Audio463051_PlaylistManager expands.
     * onStop then saves the list to file and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetaining;

    /**
     * The stream address isNewHtml compares against before starting an HtmlTrackInfoTask, and an
     * address equal to it skips the network load. Being volatile, a write from another thread is
     * visible to the main thread. It is saved with the instance state.
     */
    volatile String lastBadHtml = null;

    /**
     * Delivers in-process broadcasts only. Every receiver on this screen is registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True from the moment bindService for the cache service is accepted until onStop unbinds or
     * the service disconnects.
     */
    private boolean cacheBound = false;

    /**
     * The action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound.
     * These are the same codes used as menu group ids and as permission request codes, and -1
     * means nothing is pending. The index holds the playlist row, and the two are reset together
     * on every outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Returns "audio_event": the word Audio lower-cased, followed by "_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The analytics title comes from the localised activity title string, so it follows the device
     * language.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio463051_activity_title);
    }

    /**
     * On connect it stores the service, redraws the control bar, restarts the pause blink,
     * reconciles the two playlists and then runs any pending auto-play. The playlist steps need
     * both sides present. When the service arrives before the playlist is built, the auto-play
     * flags stay set and refreshPlaylistView handles them later.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from LocalBinder's serviceReference. The null checks
            // below cover a null result; in that case the playlist and auto-play steps are
            // skipped.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so isPlaylistPlaying is judged
            // against the playlist field as it stands at connect time.
            refreshPlaybackUi();

            if (null != audioService) {
                // A service found paused on this playlist starts the blinking time label at once,
                // without waiting for a state broadcast.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker)
                            blinker.start();
                    }
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes this screen's list. play-when-ready is
                // turned off so that handing it over does not start sound.
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the generic auto-play
                // flag. Both are cleared after use so a later rebind does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences read by getShuffleMode and getRepeatMode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its data file, then runs a CacheSyncTask so the
     * rows reflect the files that really exist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared file name is set first, then this screen's own cache file name is passed
            // to mergeAndDelete, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio463051_cache.dat");

            // The list is synced with the cache.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio463051.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService is not cleared here, so isCachedFileAvailable and the context menu
            // still see the old reference.
            cacheBound = false;
            pendingCacheUpdate = null;
        }
    };

    /**
     * Set only by cacheConnection. It is null before the first bind, so the cache actions then
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The running cache-sync task. It is cancelled before a new one starts and in onStop.
     */
    private CacheSyncTask infoTask;
    private AudioCacheControl pendingCacheUpdate;

    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag. blinkVisible starts false, so the first tick hides the label, the
            // second shows it, and so on.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for a track: the title, then whichever of album, artist and year are
     * non-empty inside brackets, then the address for cacheable items. A track without a title
     * falls back to its address, and a null item gives an empty string. The result is passed
     * through the listening_to format string. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (null != item) {
            final String title = item.title;
            if ((null != title) && (title.length() > 0)) {
                String text = "";
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (null != album) && (album.length() > 0);
                final boolean hasArtist = (null != artist) && (artist.length() > 0);
                final boolean hasYear = (null != year) && (year.length() > 0);
                // Only the first present field opens the bracket; later fields get a ", " prefix,
                // so absent fields leave no stray commas.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Cacheable tracks also get their address, separated by one space.
                if (item.isCacheable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
                result = text;
            } else {
                final String uri = item.uri;
                if ((null != uri) && (uri.length() > 0))
                    result = item.uri;
            }
        }
        // The chosen text becomes the argument of the listening_to format string.
        return this.getString(R.string.listening_to, result);
    }

    /**
     * The visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Stops the blinker and forces the label visible, so a pause that ended in the hidden phase
     * does not leave the time invisible. It does nothing while currentTimeView has not yet been
     * looked up.
     */
    private void stopBlinking() {
        if (null != blinker) {
            if (null != currentTimeView) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * serviceBinding is set when bindService is requested, and serviceBound once the connection
     * arrives. onStop unbinds if either is set, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Reacts to the cache service's broadcasts. A loaded cache starts a new CacheSyncTask, and
     * every broadcast redraws the rows because download and status changes show in them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A loaded cache is synced with the list; every cache change redraws the rows.
            if ("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (null != cacheService)) {
                // The older task is cancelled first. Its loop stops at the next isCancelled check,
                // and its onPostExecute skips the redraw.
                if (null != infoTask)
                    infoTask.cancel(true);
                infoTask = new CacheSyncTask();
                infoTask.activity = Audio463051.this;
                infoTask.execute();
            }

            // Runs for every cache action this receiver was registered for, not just the loaded
            // one.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors the player service's broadcasts onto the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Events are ignored unless the service holds this screen's playlist, so playback
            // started from another screen does not drive this bar. This also drops every event
            // while audioService is null.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.STATE");
                intent.getIntExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws for
                // an unknown name and for null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing a track already shows the pause button and resets the time, so the
                    // bar reads 0:00 until playback starts.
                    case Preparing: {
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real track title is blanked, while the no_track message is left in
                        // place.
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi reloads duration, position and title and restarts the
                        // once-a-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // Pausing shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // The rows show each track's play state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored while seekBar is null, for example between
                // onStop and the next refresh.
                if (null != seekBar) {
                    final int position = intent.getIntExtra("com.mivorio.dev758665.app890630.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track message. A real title that arrives while the
                // player is stopped is blanked, unless the bar already reads no_track.
                if ((null == title) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (null != statusText) && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev758665.app890630.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line when it carries a message.
                final String message = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE");
                if (null != message)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Listens for the ringtone service's result and error broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The setters and refreshPlaybackUi look these control-bar views up on first use. onStop
     * clears seekBar and trackTitleView so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When true, the first track is played once both the playlist and the service are available.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These flags decide which sound and share entries onCreateTrackContextMenu offers and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * The share action stays in the options menu only when this is true; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Created on first use and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Reuses one Toast, so a new message replaces the text on screen rather than queuing a second
     * toast. Null or empty messages are ignored.
     */
    private void showToast(final String msg) {
        if (null != msg) {
            if (msg.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onButtonClick, final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, and stores its enum
     * name under REPEAT_MODE so getRepeatMode returns it later. commit writes synchronously,
     * before the toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        final SharedPreferences sharedPrefs = getAudioPrefs();
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Before Android 6.0 (API 23) the write-settings right is not a runtime grant, so the method
     * returns true. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as telephony present. Only a manager that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        boolean result = false;
        final TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = ((null == telMan) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen. OK
     * starts that screen with request code 50, which onActivityResult resumes. Negative, any other
     * button and cancel clear the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = position;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this application's
                        // own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev758665.app890630"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without the permission,
     * the pending action is recorded and either a rationale dialog or the system request is shown.
     * The type (1, 2 or 3) serves as the request code, so onRequestPermissionsResult knows which
     * sound to set. With the permission, the type is mapped to its RingtoneManager constant and
     * the pending action is cleared.
     */
    private void setSoundWithPermission(final int type, final int position) {
        boolean shouldRequestRationale = false;
        pendingRingtoneType = type;
        pendingRingtoneIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user has declined once
            // without choosing not to be asked again, so the explanation dialog comes first in
            // that case.
            shouldRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldRequestRationale) {
                // Explain why the permission is needed before asking for it again.
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRingtoneType serves as the request code; it still equals
                                // type here unless another request replaced it before OK was
                                // pressed.
                                ActivityCompat.requestPermissions(Audio463051.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio463051.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The early return leaves the pending type and index set for
            // onRequestPermissionsResult.
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets nothing
        // but still clears the pending action.
        switch (type) {
            case 1: {
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Checks each precondition before handing the work to SetRingtoneService: mounted external
     * storage, a playlist, an item at that row, a track that is not a live stream, and telephony
     * when a ringtone is wanted. Each failure shows a long toast instead. The service receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneForItem(final int position, final int type) {
        final String status = Environment.getExternalStorageState();
        final boolean hasStorage = Environment.MEDIA_MOUNTED.equals(status);
        if (hasStorage) {
            final Playlist pl = playlist;
            if (null != pl) {
                // isValidIndex guards against stale or reset positions such as -1 before getItem
                // is called.
                final AudioItem item = pl.isValidIndex(position) ? pl.getItem(position) : null;
                if (null != item) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio463051.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio463051.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio463051.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio463051.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio463051.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(final int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks for a file at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (null != cacheService) && (null != filename) && (filename.length() > 0)
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Background pass that brings each playlist entry's cache record in line with the files on
     * disk and, when the player service is bound, with what the player is doing. The activity
     * field must be set before execute. The task returns a Boolean saying whether any record
     * changed, and onPostExecute redraws the rows if one did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio463051 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Nothing is checked unless both the playlist and the cache service exist; the result
            // is then false.
            if ((null != activity.playlist) && (null != activity.cacheService)) {
                final boolean isEnabled = CacheSettings.isCachingAllowed();
                final boolean isAutodownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                int count = 0;
                if (null != activity.audioService) {
                    // isPlaying means the service holds this playlist, in whatever play state.
                    // When it is false, AudioItem.empty() is compared in place of the service's
                    // current item.
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (null != item) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded loses that flag when its file is
                                // gone, and also whenever caching is off.
                                if (cacheItem.downloaded) {
                                    boolean exists = isEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // With auto-download on, queued tracks that are cacheable and not
                                // live streams start downloading here.
                                if (isAutodownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                        activity.cacheService.startDownload(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING) || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state,
                            // continue skips the track, so updated is not set for it.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying())
                                    activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play-state records are
                    // left untouched.
                    count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (null != item) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = isEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified from here.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (null != activity.recyclerView) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action and its item id carries the
     * row index, which onContextItemSelected reads back. For example, group 12 with item id 4
     * downloads the track at row 4. Entries appear only when the flags, the cache state and the
     * player state allow them.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        final Playlist pl = playlist;
        if ((null != pl) && pl.isValidIndex(index)) {
            final AudioItem item = pl.getItem(index);
            if (null != item) {
                // The track's title heads the menu, and the info entry is offered only when the
                // row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the refusal in
            // setRingtoneForItem.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache entries follow the track's cache state; pause, stop and rewind act on the
            // service's current track of this list.
            if ((null != item) && CacheSettings.isCachingAllowed()) {
                // With no bound cache service, CacheItem.empty() is used, so the entries offered
                // then depend on what that record reports.
                final CacheItem cacheItem = (null != cacheService) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (item.isCacheable() && !item.source.isLiveStream()) {
                    // The three sets exclude each other. A downloaded track offers play-from-cache
                    // and delete, a queued or downloading one offers cancel, and any other offers
                    // download-and-play, download and stream.
                    if (cacheItem.downloaded) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play_cache);
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_cached);
                    } else if ((cacheItem.status == CacheItem.CacheState.QUEUED) || (cacheItem.status == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_stream);
                    }
                }
            }
            // Pause, stop and rewind appear only on the row the service is currently playing from
            // this playlist. Pause needs active playback, while stop and rewind also appear while
            // paused.
            if ((null != audioService) && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isCurrentIndex(index)) {
                if (audioService.isPlaying()) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (audioService.isPlaying() || audioService.isPaused()) {
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * Dispatches a context action by its group id, using the row index stored as the item id. An
     * item id of -1 or an unknown group goes to the superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int group = menuItem.getGroupId();
        switch (group) {
            // The three sound entries run two permission steps in order: first the write-settings
            // right, possibly through the system screen, then external storage inside
            // setSoundWithPermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }

            // Shares a text description of the row through ACTION_SEND. When describeItem yields
            // nothing, the app name is used instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    final Playlist pl = playlist;
                    if (null != pl) {
                        final AudioItem item = pl.getItem(position);
                        if (null != item) {
                            String shareBody = describeItem(item);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, ThemeInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Saves the row's item and shows progress dialog 3; onPrepareDialog then starts the
            // matching info loader.
            case 6: {
                final Playlist pl = playlist;
                final AudioItem item = (null != pl) ? pl.getItem(position) : null;
                if (null != item) {
                    item.source.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
                break;
            }

            // Pause acts only when the row is the service's current track on this playlist.
            // play-when-ready is turned off, then the pause action goes to the service through
            // startService.
            case 16: {
                if ((null != audioService) && (null != playlist)) {
                    final boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (doStop) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Same check as pause, but it sends the service's stop action.
            case 17: {
                if ((null != audioService) && (null != playlist)) {
                    final boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (doStop) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // On the playing row, rewind seeks the player to 0 and resets the saved progress. On
            // other rows it only resets the saved progress, which needs a bound cache service. The
            // rows are redrawn when something changed.
            case 18: {
                if ((null != audioService) && (null != playlist)) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean refresh = false;
                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        refresh = true;
                        if (null != cacheService)
                            cacheService.setProgress(playlist.getUri(position), 0);
                    } else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads without playing. With a bound cache service the download starts directly;
            // otherwise an intent starts AudioCacheService with the address and AUTOPLAY set to
            // false.
            case 12: {
                if (null != playlist) {
                    final AudioItem item = playlist.getItem(position);
                    if ((null != item) && item.isCacheable() && !item.source.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.startDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; nothing happens without it.
            case 13: {
                if ((null != playlist) && (null != cacheService)) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Deletes the cached copy, directly or through an intent to AudioCacheService when the
            // service is not bound.
            case 19: {
                if (null != playlist) {
                    final AudioItem item = playlist.getItem(position);
                    if (null != item) {
                        if (null != cacheService) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Download and play. A PLAY intent for AudioService is built with the row, player
            // type, playlist id, manager prefix and title, plus a pending intent that reloads the
            // playlist file. It is wrapped in a PendingIntent and handed to the cache service as
            // its auto-play intent.
            case 11: {
                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);
                    if ((null != item) && item.isCacheable() && !item.source.isLiveStream()) {
                        final int notificationId = IdGenerator.next();
                        final Playlist pl = playlist;
                        final String originalTitle = item.title;
                        Intent intentToFire = new Intent("com.mivorio.dev758665.app890630.audio.action.PLAY", null, this,
                                AudioService.class);
                        intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", position);
                        intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                        if (null != pl)
                            intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_ID", pl.id);
                        intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_MANAGER_PREFIX", Audio463051_PlaylistManager.getActionPrefix());
                        if ((null != originalTitle) && !originalTitle.isEmpty()) {
                            intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.TITLE", originalTitle);
                        }

                        Intent loadIntent = Audio463051_PlaylistManager.createLoadIntent(this, "Audio463051_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, Android returns an existing matching PendingIntent with its old
                        // extras, so distinct codes keep each request's own extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intentToFire.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent intent = PendingIntent.getService(this, notificationId, intentToFire, 0);
                        if (null != intent) {
                            if (null != cacheService) {
                                cacheService.download(item.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Both the play-from-cache and the stream entries call playTrack with the row; this
            // call passes no choice between the two.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current in the local playlist, hands the playlist to the service and sends the
     * play action with the row as TRACK_INDEX. Nothing is sent when the adapter has no item at
     * that row or the service is not connected.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When the connection is not yet up, the service is bound with the same intent and
                // onServiceConnected redraws the bar. Otherwise the bar is redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * -1 means the accent color has not been read yet; onCreate fills it from the theme.
     */
    int accentColor = -1;

    /**
     * Sets up the control bar, the list and the playlist. Saved state restores the dialog and menu
     * flags, and the launching intent may name a track to auto-play. The playlist either comes
     * from the manager service, when it is expandable and not already loading, or is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio463051_activity_title);
        // The control bar is inflated from a ViewStub. setInflatedId(View.NO_ID) lets the inflated
        // layout keep whatever id its root declares.
        ViewStub controlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsLayout) {
            controlsLayout.setLayoutResource(R.layout.music_controls);
            controlsLayout.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (null == controlsLayout.inflate()) {
                controlsLayout.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if it exists in the inflated layout.
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // spares a relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeInfo.getAccentColor(this);
        }

        // restored ends up true when the info dialog was showing or an info load was pending.
        // Together with showingTrackInfo it decides the playlist max age below.
        boolean restored = false;
        if (null != savedInstanceState) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The pending info item comes back as a parcelable. A non-null item counts as
            // restored, and the managed dialog 3 resumes its load in onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
                restored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown straight away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra names a row to play once the playlist and service are ready; -1
        // means none.
        Intent intentToCheck = getIntent();
        if (null != intentToCheck) {
            autoPlayTrackIndex = intentToCheck.getIntExtra("AutoPlayTrack", -1);
            intentToCheck.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from
        // Audio463051_PlaylistManager, and the result arrives in PlaylistManagerReceiver.
        // Otherwise the list is built here from the resource arrays and shown at once.
        if (!Audio463051_PlaylistManager.isLoading(this)) {
            boolean expandable =
                    Playlist.isExpandable(this, R.array.Audio463051_track_types, R.array.Audio463051_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                // The refresh item is kept for expandable playlists.
                needRefreshAction = true;
                // A fresh start allows a saved file up to one day old: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms. A recreation with the info dialog showing or loading passes 0
                // instead.
                long maxAge = 0;
                if (!showingTrackInfo && !restored)
                    maxAge = 1000L * 60 * 60 * 24; // 1 day
                Intent load = new Intent("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.action.LOAD", null,
                        this, Audio463051_PlaylistManager.class);
                load.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463051_playlist.json");
                load.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);
            } else {
                // The non-expandable path builds the playlist from the four track arrays, with the
                // saved shuffle and repeat modes and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio463051/playlist_890630_758665_463051";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio463051_track_files, R.array.Audio463051_track_titles, R.array.Audio463051_track_descriptions, R.array.Audio463051_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                // The built playlist is shown at once; onServiceConnected hands it to the service
                // when that connects.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; a
            // recreation keeps the values restored above. A running expansion shows the refresh
            // spinner.
            if (null == savedInstanceState) {
                boolean expandable =
                        Playlist.isExpandable(this, R.array.Audio463051_track_types, R.array.Audio463051_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio463051_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        // Content ads load here and again in onDelayedAdLoad.
        AdManager.loadContentAds();

        // The display rotation at creation is stored in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            rotation = display.getRotation();

        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when themeHelper reports the "material" theme as active.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate reads back. The info dialog's scroll offset is
     * captured only while that dialog is showing and its view exists; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and playlist state in preferences each time the screen leaves
        // the foreground.
        savePlaybackState();
        isRetaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAds();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int autoPlayTrackIndex = -1;

    /**
     * Request code 50 means a return from the write-settings screen. If the right is now granted
     * and an action is pending, the storage-permission step runs; otherwise the pending action is
     * cleared. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Check if the Write Settings permission has now been granted
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Both pending values must be set; a -1 in either means the request was
                    // cleared in the meantime.
                    if ((pendingRingtoneType != -1) && (pendingRingtoneIndex != -1))
                        setSoundWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, dropping share unless showShareAction is set and refresh unless
     * needRefreshAction is set. The kept refresh item is stored for the progress spinner, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (null != share) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != share) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Items that leave result false, including both shuffle entries and
     * the repeat entries when there is no playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                // Shows only a no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // Saves the list position before rebuilding the playlist, so refreshPlaylistView
                // can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }

            // The share text comes from the player when it has a prepared track: the now-playing
            // text, plus the address for cacheable items. Otherwise it comes from the playlist's
            // current row through describeItem, and as a last resort from the app name.
            case R.id.share: {
                String shareBody = "";
                if ((null != audioService) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        shareBody = getString(R.string.listening_to, title);
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isCacheable()) {
                        final String suffix = audioItem.uri;
                        if (shareBody.length() > 0)
                            shareBody += " ";
                        shareBody += suffix;
                    }
                } else {
                    final Playlist pl = playlist;
                    // A current index of -1 means no row is selected, which leaves the text empty
                    // for the fallback below.
                    if ((null != pl) && (pl.getCurrentIndex() != -1)) {
                        final AudioItem audioItem = pl.getCurrentItem();
                        shareBody = describeItem(audioItem);
                    }
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ThemeInfo.getAppName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop: {
                // Sends the service's stop action; nothing happens before the service connects.
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            default: {
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the info load for dialog 3. In dialog 2,
     * each section's heading, divider and text are shown only when its value is non-empty, and a
     * missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        String titleText = ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((null == trackInfoArtist) || (trackInfoArtist.length() == 0)) {
                        if (null != artistHeading)
                            artistHeading.setVisibility(View.GONE);
                        if (null != artistLine)
                            artistLine.setVisibility(View.GONE);
                        if (null != artist)
                            artist.setVisibility(View.GONE);
                    } else {
                        if (null != artistHeading)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (null != artistLine)
                            artistLine.setVisibility(View.VISIBLE);
                        if (null != artist) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((null == trackInfoAlbum) || (trackInfoAlbum.length() == 0)) {
                        if (null != albumHeading)
                            albumHeading.setVisibility(View.GONE);
                        if (null != albumLine)
                            albumLine.setVisibility(View.GONE);
                        if (null != album)
                            album.setVisibility(View.GONE);
                    } else {
                        if (null != albumHeading)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (null != albumLine)
                            albumLine.setVisibility(View.VISIBLE);
                        if (null != album) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((null == trackInfoYear) || (trackInfoYear.length() == 0)) {
                        if (null != yearHeading)
                            yearHeading.setVisibility(View.GONE);
                        if (null != yearLine)
                            yearLine.setVisibility(View.GONE);
                        if (null != year)
                            year.setVisibility(View.GONE);
                    } else {
                        if (null != yearHeading)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (null != yearLine)
                            yearLine.setVisibility(View.VISIBLE);
                        if (null != year) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null == trackInfoShoutcast) || (trackInfoShoutcast.length() == 0)) {
                        if (null != shoutcastHeading)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (null != shoutcastLine)
                            shoutcastLine.setVisibility(View.GONE);
                        if (null != shoutcastText)
                            shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (null != shoutcastHeading)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (null != shoutcastLine)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((null == trackInfoDescription) || (trackInfoDescription.length() == 0)) {
                        if (null != descriptionHeading)
                            descriptionHeading.setVisibility(View.GONE);
                        if (null != descriptionLine)
                            descriptionLine.setVisibility(View.GONE);
                        if (null != description)
                            description.setVisibility(View.GONE);
                    } else {
                        if (null != descriptionHeading)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (null != descriptionLine)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (null != description) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // scroll view knows its content height; an immediate scrollTo could be
                            // clamped to 0. Only a non-empty description restores the saved
                            // offset.
                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scroller) {
                                final ScrollView finalScroller = scroller;
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the loader that suits the track: an HTML task for live streams,
            // AssetInfoTask for assets and FileInfoTask otherwise. Each gets a listener or
            // callback bound to this screen and the item, and the task is kept in currentTask so
            // that cancelling the dialog can stop it.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.source.isLiveStream()) {
                    final String html = item.uri;
                    // A stream address equal to lastBadHtml skips the network load and shows the
                    // dialog with empty info.
                    if (isNewHtml(html)) {
                        pendingItem = item;
                        final HtmlTrackInfoTask.Listener listener = new Audio463051_HtmlInfoListener(this, item);
                        final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        currentTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final InfoLoaderTask.InfoLoaderTaskCallback callback = new Audio463051_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = item.uri;
                            final String folder = null != playlist ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset name: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3". A null or empty folder leaves
                            // the name as it is.
                            if ((null != folder) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (null != uiHandler) uiHandler.post(new Audio463051_TrackInfoError(this));
                        }
                    } else {
                        final FileInfoTask fileTask = new FileInfoTask(callback);
                        currentTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed; posting defers the removal
                // until onPrepareDialog has returned.
                if (null != uiHandler) uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, whichever thread posts them.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives a loaded track's info. It clears currentTask and pendingItem at once. Then, on the
     * main thread, it removes the progress dialog, builds the title and stream-status text, resets
     * the other fields and the scroll offset, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        currentTask = null;
        pendingItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // TrackInfo.empty() is compared by identity, and any other info adds its song
                    // title and status lines. Example: item "Radio" with song "Tune" gives
                    // "Radio", two line separators, then "Tune".
                    if ((null == info) || (info == TrackInfo.empty())) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        title = (info.getSongTitle().length() > 0)
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;

                        // The status lines are online or offline (from streamStatus), current and
                        // unique listeners, peak, maximum and bitrate, joined by line separators.
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when the address is non-null and differs from lastBadHtml, and false for a null
     * address.
     */
    private boolean isNewHtml(String html) {
        return (null != html) && !html.equals(lastBadHtml);
    }


    /**
     * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, and a grant sets
     * that sound for the pending row. An empty grantResults array means the request was
     * interrupted. The pending action is cleared afterwards in every case, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entry that matches the saved shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, and anything else checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu sub = item.getSubMenu();
            if (null != sub) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(id);
                if (null != subItem)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu sub = item.getSubMenu();
            if (null != sub) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat entries follow the saved mode; an unexpected mode leaves
                // repeat_mode_off checked.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subItem = sub.findItem(id);
                if (null != subItem)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the control-bar tints. A color of -1 means take the toolbar theme's primary text color
     * if the theme attribute resolves; otherwise iconColor keeps its previous value. It then tints
     * each control and finally redraws the shuffle and repeat icons.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeColors.getPrimaryTextColor(ThemeColors.getThemedContext(this, theme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // Shuffle and repeat are tinted with the color from getInactiveColor while idle. Their
        // update methods (called at the end) switch to iconColor when a mode is on.
        activeIconColor = iconColor;
        int theme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            activeIconColor = ThemeColors.getSecondaryTextColor(ThemeColors.getThemedContext(this, theme), iconColor);
        // Play and pause share iconColor, like the previous and next buttons and the labels.
        ImageView playingView = (ImageView) findViewById(R.id.play);
        if (playingView != null) {
            playingView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        playingView = (ImageView) findViewById(R.id.pause);
        if (playingView != null) {
            playingView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playingTextView = (TextView) findViewById(R.id.track_title);
        if (playingTextView != null) {
            playingTextView.setTextColor(iconColor);
        }
        playingTextView = (TextView) findViewById(R.id.time_current);
        if (playingTextView != null) {
            playingTextView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeTextView) {
            totalTimeTextView.setTextColor(iconColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A background of -1 leaves the bar's color alone. The icon color is passed on to
     * applyToolbarColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // The view found under music_controls is cast to LinearLayout, so it must be one.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(iconTextColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info loader and drops the service reference before the superclass tears
        // down.
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is built around a newly inflated trackInfoView and clears showingTrackInfo when
     * dismissed by OK or cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops
     * the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel)
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a loader is running. removeDialog makes the next
                        // showDialog(3) create the dialog anew.
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each guarded so
     * that a second onStart without onStop does not repeat the work, then redraws the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackSource(this);

        // Binding is skipped when playTrack already requested it or when the connection is up.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev758665.app890630.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0, the value this screen gives playerType
            // throughout.
            intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, true when the bind request was
            // accepted, before the connection arrives.
            cacheBound = bindService(new Intent("com.mivorio.dev758665.app890630.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null check per receiver keeps a receiver from being registered twice while it is still
        // registered.
        if (null == audioServiceReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev758665.app890630.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == ringtoneReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (null == playlistReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (null == cacheReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DELETED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Draws the bar once now; onServiceConnected redraws it when the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views, then removes
     * the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio463051_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The field is copied to a local before cancelling, then cleared.
        final CacheSyncTask infoTask = this.infoTask;
        if (null != infoTask) {
            infoTask.cancel(true);
            this.infoTask = null;
        }

        // Unbound once a bind was requested; the flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Handles control-bar clicks. Play, pause and stop need the connected service. Previous and
     * next go to the service only when it holds this playlist; otherwise they move the local
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // The service gets this playlist before the play action, so play starts this
                    // screen's list at its current row, or at row 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int index = (null != playlist) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    // Without playback on this list, the selection moves in the local playlist and
                    // the rows are redrawn, with no service involved.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the service and the seek bar to locals, shows the position, and reposts
            // itself a second later only while the service is playing, so pausing or stopping ends
            // the chain.
            final AudioService service = audioService;
            if (null != service) {
                final SeekBar seekBar = Audio463051.this.seekBar;
                if (null != seekBar) {
                    final int position = service.getCurrentPosition();
                    // A position of -1 shows 0:00, and setProgress clamps the -1 to the bar's
                    // minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The title, current-time and total-time setters look up their view on first use and do
     * nothing if the layout lacks it.
     */
    private void setTotalTime(String timeString) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is still saved and compared
        // later.
        statusText = title;
        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(title);
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist the bar is
     * enabled; a prepared track fills the max, position, duration and possibly the title, and
     * active playback restarts the progress updater. Otherwise the bar resets to 0:00 with the
     * no_track title and the play button. The seek bar is looked up anew on each call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status text exists, or the bar shows no_track. A message such as an error
                    // therefore stays until one of those holds.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                        // A pause's blink may still run if playback resumed while the screen was
                        // away.
                        stopBlinking();
                    }
                } else {
                    // An unprepared track only resets the progress; the duration and title are
                    // left as they were.
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist; the
                // current-time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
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
                // audioService is known to be non-null here, because this branch checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: a disabled bar, 0:00 times, the no_track title, the play button, no
                // blink and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and playback of another playlist counts as not
     * playing. Example: isPlaying true while the service holds a different list gives playing
     * false, so play is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the idle tint, ONE_TRACK the repeat-one drawable
     * with iconColor, and ALL_TRACKS the plain drawable with iconColor. Other constants fall to
     * the idle look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local and the service playlists, updates the icon, and stores
     * the mode name under PLAYLIST_MODE for getShuffleMode. The local list is shuffled first. The
     * service's list is shuffled only when hasSameOrder reports that its order differs from the
     * local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                // Without a local playlist there is nothing to compare against, so the service
                // list is shuffled.
                boolean needsShuffle = (null != playlist) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences sharedPrefs = getAudioPrefs();
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the idle tint. SHUFFLE keeps the
     * current drawable and switches it to iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE service
     * starts, and the file name travels as an extra.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.action.SAVE", null,
                this, Audio463051_PlaylistManager.class);
        save.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463051_playlist.json");
        Audio463051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track arrays and to save it
     * afterwards. The builder adds no tracks here; its playlist carries only the asset path, the
     * modes and the owner for the manager. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio463051_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio463051/playlist_890630_758665_463051";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio463051_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio463051_track_files);
        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio463051_track_titles);
        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio463051_track_descriptions);
        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio463051_track_types);
        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463051_playlist.json");
        expand.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, scrolls to the stored row and runs any pending auto-play.
     * Auto-play starts only when the service is stopped, or paused on a different playlist, so it
     * does not take over any playing track. Example: with the service playing another list and
     * autoPlayTrackIndex 2, nothing plays, but the index is still cleared.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter) {
            // The activity passes itself three times, as the adapter's listeners.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio463051);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (null != playlistAdapter)
                playlistAdapter.setPlaylist(playlist);
        }
        // Reads the row stored under listIndex by savePlaybackState, or 0 when none has been
        // stored.
        final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (null != state) {
            final int firstPosition = state.getInt("listIndex", 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(firstPosition);
        }
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(0);
            } else {
                // With nothing pending, the early return leaves autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds a different playlist, it keeps it and nothing is handed over.
        // Otherwise the service's current track is located in the new list, first by its index,
        // then by item, then by address, and set as current before the list is handed over
        // together with the service's state. A service with no playlist takes the new one
        // directly.
        if ((null != audioService) && (null != newPlaylist)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepareSync();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new one; equal lists skip the index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at its current item;
                    // otherwise the item is searched for. If the track at old row 3 now sits at
                    // row 5, indexOf returns 5. A miss gives -1, which isValidIndex rejects,
                    // leaving the new list's index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((-1 == currentIndex) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem trackToPlay = audioService.getCurrentItem();
                        if (null != trackToPlay) {
                            currentIndex = newPlaylist.indexOf(trackToPlay);
                            if (-1 == currentIndex) {
                                currentIndex = newPlaylist.indexOf(trackToPlay.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the field, takes the
     * saved modes, is synced to the service and shown. NOT_LOADED starts an expansion, and an
     * expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the old one, so the new list is handed over again below.
                boolean needReload = (null != audioService) &&
                        ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio463051_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    playlist = pl;
                    // The saved modes are applied to the incoming list, so the user's choices
                    // survive a reload.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back to file. The expanded path does not save here,
                    // since the expand request asked the manager to save.
                    savePlaylistToFile();
                    if (needReload) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The bar is redrawn, and the pause blink restarts if the service is paused on
                    // this list.
                    refreshPlaybackUi();
                    if (null != audioService) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (null != blinker)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needReload = (null != audioService) &&
                        ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio463051_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needReload) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev758665.app890630.Audio463051.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // STATUS must name a PlaylistStatus constant, otherwise valueOf throws. Only
                    // ERROR_EXPANDING has a visible effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, with SEQUENTIAL when absent. valueOf either
     * returns a constant or throws, so the playlist, service and SEQUENTIAL fallbacks run only
     * when getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences sharedPrefs = getAudioPrefs();
        if (null != sharedPrefs) {
            final String modeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences sharedPreferences = getAudioPrefs();
        if (null != sharedPreferences) {
            final String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The modes live in a named preferences file, while the list position and player state use the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev758665.app890630.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Installs the spinner on the refresh item if the item exists. Otherwise progressRunning stays
     * true, so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        boolean isPending = true;
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            isPending = false;
        }
        progressRunning = isPending;
    }

    /**
     * Removes the spinner if present and clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's player state by enum
     * name and its current row. Nothing is stored before layoutManager exists.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, and 0 is stored instead.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (null != state) {
                SharedPreferences.Editor editor = state.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstPosition);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true when the service holds this screen's playlist, whether that playlist is
     * playing, paused or stopped. Returns false when either side is missing.
     */
    private boolean isPlaylistPlaying() {
        return (null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
}

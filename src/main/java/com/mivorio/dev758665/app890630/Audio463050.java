/*
 * Shows one audio playlist in a RecyclerView with transport controls, playing through a bound
 * AudioService and caching through a bound AudioCacheService. The list is either built at once
 * from resource arrays or loaded and expanded by Audio463050_PlaylistManager, whose local
 * broadcasts replace the playlist field and pass it to the player. onStart binds both services and
 * registers four local receivers; onStop saves the list, cancels cache syncing, unbinds and
 * unregisters, so service traffic happens between those two calls. Shuffle and repeat modes
 * persist in shared preferences and are copied onto both the activity's list and the service's
 * list. Row context menus set sounds, share, show track info and control caching.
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

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for PlaylistAdapter, so every handler works on the same playlist and
 * audioService fields. Most transport actions reach the service only when isPlaylistActive()
 * reports that the service is holding this activity's list; otherwise they move the local current
 * index or do nothing.
 */
public class Audio463050 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeInfo.getAccentColor only while it is
	 * still -1. It is later passed to ThemeInfo.getAppName to build the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Selector and row position of a sound request that is waiting on a dialog, the write-settings
	 * screen or a runtime permission result. The selector is 1 for ringtone, 2 for notification
	 * and 3 for alarm, the same values as the context menu group ids and the permission request
	 * codes; -1 in either field means nothing is pending, and every outcome path resets both to
	 * -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences.getPlaybackSource each time onStart runs.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;

	private LocalBroadcastManager broadcastManager;

	/**
	 * One Toast is reused by showToast, so tapping shuffle or repeat several times replaces the
	 * visible text instead of queuing a toast per tap.
	 */
	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Both start at the same value and are replaced by applyToolbarTheme, which onCreate calls
	 * with -1 and onToolbarSwatchReady calls with the palette text colour. activeColor tints play,
	 * pause, prev, next, the title and both time labels, and shuffle or repeat while they are on;
	 * inactiveColor tints shuffle and repeat while they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding stops onStart from issuing a second bindService while one is in progress.
	 * onStop unbinds and clears both flags once a bind was requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and set to null only in onDestroy, so after
	 * onStop it can still point at the last bound service; code that talks to it checks for null
	 * first or goes through isPlaylistActive().
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound in onStart and unbound in onStop; cacheBound is first set from bindService's return
     * value and set again to true once the connection arrives, and onServiceDisconnected clears
     * it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl cacheSession;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Feature switches for the context menu: each entry is added in onCreateTrackContextMenu and
	 * acted on in onContextItemSelected only while its flag is true. With shareEnabled and
	 * shareMenuVisible false, neither the row share entry nor the toolbar share item appears.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing. Several paths
	 * compare it with R.string.no_track to decide whether a new title may overwrite the current
	 * one, and it is saved in the instance state and restored in onCreate.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility the blink tick will apply next; it flips after every tick so the current-time
	 * label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created without a Looper argument while the activity is constructed, so it posts to the main
	 * thread; the track-info paths use it to show toasts, remove dialogs and fill the info fields.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
	 * once, by whichever of onServiceConnected and refreshPlaylistView runs with both a playlist
	 * and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection it records the service, refreshes the controls, resumes blinking if the
	 * service is paused on this list, reconciles the two playlist objects, then runs any pending
	 * auto-play. The reconciliation must precede auto-play because playTrack hands the playlist
	 * field to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the result of get() is tested for
			// null below before the service is used.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before the playlist reconciliation, so the bar first
			// reflects whatever the service is already doing.
			updatePlayerControls();

			// A service paused on this list shows its position blinking, the same as when a Paused
			// state broadcast arrives.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

            if (playlist != null && audioService != null) {
                Playlist load = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's list without
                // starting playback.
                if (load == null || load.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(load)) {
                    playlist = load;
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(load);
                }

                // An explicit track from the intent wins over autoPlayPending, which starts the
                // first row; both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

			// Icons are read back from the stored modes because the service's list may have just
			// become the playlist field.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

    /**
     * Once the cache service connects, it is pointed at its data file, given the activity-specific
     * file name to merge, and a CacheSyncTask starts so row cache states match files and the
     * player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio463050_cache.dat");

            // Sync the list with the cache.
            cacheTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference, so it
            // must be set before execute.
            cacheTask.activity = Audio463050.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips it;
     * blinkTimer.start runs while the service is paused on this list, and stopBlinking stops it
     * and leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, kept only while needRefreshAction is true; the spinner is shown by
	 * installing a progress layout as its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * then starts the spinner. It is saved in the instance state so a recreated activity keeps
	 * showing progress.
	 */
	private boolean startProgressOnReady;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while it is true.
	 */
	private boolean needRefreshAction;

	/**
	 * Copies the service position into the seek bar and the current-time label, then reschedules
	 * itself one second later only while the service is playing, so the loop ends by itself on
	 * pause or stop. updatePlayerControls starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getCurrentPosition();
			// A position of -1 is shown as "0:00" in the label rather than formatted.
			if (position != -1)
			{
				seekBar.setProgress(position);
				String current = TimeFormatter.format(position);
				setCurrentTimeText(current);
			}
			else
			{
				seekBar.setProgress(position);
				String current = "0:00";
				setCurrentTimeText(current);
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Applies a sound type once storage permission exists. With permission granted it acts at
	 * once; otherwise it asks, showing an explanation dialog first when the platform says one is
	 * due, with the selector (1, 2 or 3) as the request code, so onRequestPermissionsResult can
	 * map the answer back. The selector and row are stored first because the dialog and the
	 * permission answer arrive later.
	 */
	private void setSoundWithPermission(int selector, int index)
	{
		pendingPermissionType = selector;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(Audio463050.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio463050.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Only the positive button asks for the permission, using the
									// stored selector as request code; the negative button and a
									// cancel clear the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										// Yes button pressed
										ActivityCompat.requestPermissions(Audio463050.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio463050.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						selector);
			}
		}
		else
		{
			// Selector 1 sets a ringtone, 2 a notification sound and 3 an alarm; any other value
			// sets nothing, and the pending fields are cleared in every case.
			switch (selector)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * "Audio" lowercased gives "audio", so the result is "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio463050_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * One ThemeChecker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();

	/**
	 * The parent screen counts as reachable only while the "material" theme is active, as judged
	 * by the shared ThemeChecker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isThemeActive(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean firstRun = true;

	/**
	 * The activity's own list. It stays null until onCreate builds it or a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast delivers one, and onServiceConnected may replace it with the
	 * service's instance of the same list.
	 */
	private Playlist playlist;

	/**
	 * Receives Audio463050_PlaylistManager results. LOADED adopts the loaded list, syncs it to the
	 * service, redraws and saves it; NOT_LOADED starts an expansion from assets; EXPANDED adopts
	 * the result like LOADED without the save and stops the spinner; ERROR stops the spinner only
	 * for expansion errors. The loaded list itself comes from the manager's static
	 * getLoadedPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            boolean resyncService;
			String action = intent.getAction();
			if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // hand the new list to the service only if it has none or plays the activity's list
                resyncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and are written onto the incoming list, so the
                // user's choice wins over whatever the saved or expanded list carried.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio463050_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist moves the service's current track into the new list
                    // before the adapter redraws it, so the highlighted row follows the player.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    // The list is written back so the copied shuffle and repeat modes are saved
                    // with it.
                    savePlaylist();

                    // resyncService was decided against the list that was just replaced, so a
                    // service that had no list, or was playing the old one, is switched to the new
                    // instance.
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();

                    // A service paused on this list blinks the position, as in onServiceConnected.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
				}
			}
			else if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports it could not load a list, one is rebuilt by expansion
				// from the asset path; that expansion answers with PLAYLIST_EXPANDED or ERROR.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // hand the new list to the service only if it has none or plays the activity's list
                resyncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio463050_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
				}

                // The spinner stops even when no list came back.
                stopRefreshSpinner();
			}
			else if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned into a PlaylistStatus with valueOf, which throws for a
				// name the enum lacks.
				String statusStr = intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
                            stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Service broadcasts are acted on only while the service holds this activity's list, so
	 * another list playing does not move this screen's controls. STATE_CHANGED switches buttons,
	 * blinking and the seek bar per state and redraws the rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.STATE");
				intent.getIntExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is absent or names no PlaybackState.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Playing:
						updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
						break;
					// On stop the bar and time go back to zero and the play button returns; the
					// title is blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						String current = "0:00";
						setCurrentTimeText(current);
                        updatePlayPauseButtons(false);
                        stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
                        updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					// While preparing, the title shows the service's now-playing text and the
					// pause button is shown, so the next press pauses the starting track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
                    default:
                        break;
				}
                // The rows are redrawn on every state change so the row highlight matches the
                // player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev758665.app890630.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String current = TimeFormatter.format(position);
					setCurrentTimeText(current);
				}
			}
			else if ("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked when the
				// service is stopped and the title holds something other than the no-track string;
				// for example, a late title broadcast after a stop does not bring back the old
				// title.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
            else if ("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED".equals(action))
            {
            }
			else if ("com.mivorio.dev758665.app890630.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev758665.app890630.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// brings the service's current track into the given playlist and hands the list to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
        // With no service or no new list nothing happens. When the service's list is equal to the
        // playlist field, only the player state is copied; when it is the same list in another
        // form, the current index is carried over; when it is a different list, the method returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist loaded = audioService.getPlaylist();
            if (loaded != null) {
                // prepareSync is called before the isEqualTo and isSamePlaylist comparisons that
                // follow.
                Playlist.prepareSync();
                if (!loaded.isEqualTo(playlist)) {
                    if (!loaded.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's index is kept if its item there is the one playing;
                    // otherwise the playing item is looked up in the new list, then by its URI.
                    // For example, index 3 holding the playing item stays 3; index -1 with the
                    // playing item at row 5 of the new list becomes 5; a missing playing item
                    // gives -1.
                    int index = loaded.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // try again with stream url
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's player state, which savePlaybackState later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding the new instance, so later isSamePlaylist checks and
            // index changes act on one object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
	}

	/**
	 * Sets the mode on the activity's list and shuffles it when turning shuffle on, does the same
	 * for the service's list, updates the icon, stores the mode under PLAYLIST_MODE and shows the
	 * optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
				playlist.shuffle();
            }
		}
		Playlist list = null;
		if (audioService != null)
		{
			list = audioService.getPlaylist();
		}
		if (list != null)
		{
			list.shuffleMode = mode;
            // The service's list is shuffled only if its order differs from the activity's list;
            // when both fields hold one instance, it was already shuffled above and is not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !list.hasSameOrder(playlist)))
            {
				list.shuffle();
            }
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				prefsEd.commit();
			}
		}

		if (message != null && message.length() > 0)
        {
            showToast(message);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and anything
	 * else reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the activity's list through its field; the
	 * mode is then stored under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
        if (audioService != null) {
			audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
        }

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}

		if (message != null && message.length() > 0)
        {
            showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat drawable with the inactive tint; ALL_TRACKS uses the same drawable
	 * and ONE_TRACK the repeat-one drawable, both ending with the active tint applied last.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int activityPrimaryColor = ThemeColors.getAttrColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(activityPrimaryColor);
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; Back or
	 * a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(Audio463050.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The argument is combined with isPlaylistActive(): pause shows and play hides only when both
	 * hold, so a service playing another list leaves the play button visible here. The buttons are
	 * looked up lazily because the fields may still be null when a broadcast arrives.
	 */
	private void updatePlayPauseButtons(final boolean palettePresent)
	{
		boolean isTrackPlaying = palettePresent && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isTrackPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isTrackPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found. The view is looked up again after
	 * onStop or playTrack set the field to null.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * From API 23 writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier releases report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE, so only
	 * devices that report no phone radio lose the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package;
	 * the answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsAccess(int selector, int index)
	{
		pendingPermissionType = selector;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button pressed
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev758665.app890630"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The result code is not read; the grant is re-checked with canWriteSettings. On success the
	 * stored request continues through setSoundWithPermission, which may still ask for storage
	 * permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingItemIndex != -1)
					{
						setSoundWithPermission(pendingPermissionType, pendingItemIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast gets the text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Track info dialog contents: filled by showTrackInfo, read by onPrepareDialog, and saved and
	 * restored across recreation so a shown dialog comes back with the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Play hands the activity's list to the service and asks it to play the current
				// index, or index 0 when there is no list.
				if (audioService != null)
				{
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// With the service on this list it moves tracks itself; otherwise only the local
				// current index changes and the rows are redrawn to move the highlight.
				if (isPlaylistActive())
				{
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistActive())
				{
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming the
				// new mode in a toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Every entry uses its group id as the action code and its item id as the row position;
	 * onContextItemSelected reads them back the same way. Codes: 1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info, 11 to 15 cache and play choices, 16 to 18 pause, stop and
	 * rewind, 19 delete cache.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
            {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneEnabled && hasTelephony())
            {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries follow the track's cache state; pause, stop and rewind act on the
            // service's current track of this list.
            if (item != null && CacheSettings.isCachingAllowed())
            {
                // Without a bound cache service the state comes from CacheItem.empty(). A cached
                // track offers play-from-cache and delete, a queued or downloading one offers
                // cancel, and any other offers download-and-play, download and play-stream; live
                // streams and non-cacheable items get none of these.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (item.isCacheable() && !item.source.isLiveStream())
                {
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_play_cache);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                    }
                    else if (cacheItem.status == CacheItem.CacheState.QUEUED ||
                            cacheItem.status == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                    }
                }
            }

            // Pause appears only while playing, and stop and rewind while playing or paused, and
            // only for the row that is the service's current track of this same list.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
            {
                if (audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
		}
	}

	/**
	 * Group ids select the action and item ids carry the row. Every listed group consumes the
	 * selection, even when its conditions fail and it falls to break; only unknown groups go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION)
		{
			int menuItemId = item.getGroupId();
			switch (menuItemId)
			{
                case 1:
                {
                    if (ringtoneEnabled)
                    {
						// The write-settings grant is checked first; storage permission is handled
						// afterwards by setSoundWithPermission.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsAccess(1, position);
						}

						return true;
                    }
                }
				break;
                case 2:
                {
                    if (notificationEnabled)
                    {
						if (canWriteSettings())
						{
							setSoundWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsAccess(2, position);
						}

						return true;
                    }
                }
				break;
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsAccess(3, position);
                        }

                        return true;
                    }
                }
				break;
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // The empty-text fallback names the app instead of a track.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ThemeInfo.getAppName(this, accentColor));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                }
				break;
                // The chosen item is stored and the progress dialog shown; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the loader for trackInfoItem.
                case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				return true;
                // Download-and-play builds a play intent for AudioService carrying the row, list
                // id, manager prefix, title and a pending LOAD intent for the manager, wraps it in
                // a PendingIntent and hands it to the cache service to fire after the download.
                // Fresh IdGenerator request codes keep separate requests from sharing one
                // PendingIntent.
                case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
                            final int playRequestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev758665.app890630.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio463050_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev758665.app890630.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio463050_PlaylistManager.createLoadIntent(this, "Audio463050_playlist.json");
                            playIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            // If no PendingIntent can be made the user is told and nothing is
                            // downloaded.
                            if (pendingPlay == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set and the pending play
                            // intent attached.
                            if (cacheService != null) {
                                // call directly
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            }
                            else {
                                // call service
                                Intent intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
						}
					}
				}
                break;
                case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
                            // Plain download goes straight to a bound service, or else as a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                // call directly
                                cacheService.startDownload(audioItem.uri);
                                return true;
                            }

                            // call service
                            Intent intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
						}
					}
				}
                break;
                case 13:
				{
					// Cancelling needs the bound service; without it the selection is consumed
					// with no effect.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
						}
					}
				}
				break;
                // Play-from-cache and play-stream take the same path through playTrack.
                case 14:
                case 15:
                {
                    playTrack(position);

				    getAnalyticsEvent();
				    getActivityTitleForAnalytics();
                }
				break;
                case 16:
				{
					// Pause and stop act only on the service's current track of this list.
					// setPlayWhenReady(false) is applied before the intent is sent.
					if (audioService != null &&
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
                case 17:
				{
					if (audioService != null &&
							playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
                case 18:
				{
					// Rewind seeks the service to 0 when the row is its current track; any row's
					// stored cache progress goes back to 0 when the cache service is bound. The
					// rows are redrawn when either happened.
					if (audioService != null && playlist != null)
					{
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
					}
				}
				break;
                case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
                            // Deletion goes to a bound service directly, otherwise as a DELETE
                            // intent naming the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
						}
					}
				}
                break;
                default:
                    return super.onContextItemSelected(item);
            }

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Seeds the manager with a new, empty list carrying the asset path, modes and owner class,
	 * then sends EXPAND with the resource array ids and file name and asks the manager to save
	 * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio463050_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio463050/playlist_890630_758665_463050";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio463050_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio463050_track_files);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio463050_track_titles);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio463050_track_descriptions);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio463050_track_types);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463050_playlist.json");
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

    /**
     * The manager saves the list it holds statically, so setLoadedPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.SAVE", null, this, Audio463050_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463050_playlist.json");
        Audio463050_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

	/**
	 * The label is made visible again because blinking may have stopped while it was hidden; with
	 * no label view nothing is stopped.
	 */
	private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * The first call creates the adapter with this activity as its click and context-menu
	 * listener; later calls swap in the current list. The saved scroll row is then restored and a
	 * pending auto-play started.
	 */
	private void refreshPlaylistView()
	{
        if (recycler == null) return;

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio463050));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            	adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" is the first fully visible row stored by savePlaybackState, or row 0 if
			// none was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped or is paused on another list, so a
            // list that is playing, or paused on this list, is not interrupted. autoPlayTrack is
            // reset whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Marks the row current, then plays only if the adapter returns an item for it and a service
     * is known. The service gets the list without auto-start, then a play intent with the row. The
     * title view is dropped so the next setTrackTitle looks it up again; an unbound activity
     * rebinds with the same intent, a bound one refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Kept apart from the permission request codes 1 to 3 used with requestPermissions.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog managed dialogs: the info dialog
	 * and its progress dialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * URI of the live stream whose info page last failed; isNewBadHtml compares against it and it
	 * is kept in the instance state. volatile makes a write by one thread visible to others.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; set when the request starts and cleared when it ends
	 * or is cancelled. It is saved as a parcelable so a recreated activity restarts the request
	 * through onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	InfoLoaderTask infoTask;

    /**
     * Preferences decide first, with SEQUENTIAL as the default. valueOf either returns a constant
     * or throws for an unknown stored name, so the fallbacks to the list, the service and
     * SEQUENTIAL run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode with REPEAT_MODE and OFF as the default; the fallbacks run only
	 * when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * This named file holds PLAYLIST_MODE and REPEAT_MODE; the scroll row and player state go to
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev758665.app890630.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
	 * list's player state name and current index, all in one commit.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					prefsEd.putString("playerState", playlist.playerState.name());
					prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEd.commit();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio463050_activity_title);

		// The controls layout is inflated into the stub. With the inflated id set to NO_ID the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeInfo.getAccentColor(this);

		// saveLastPos is true when a track info request was pending at recreation; it and
		// showingTrackInfo pick the maximum playlist age below.
		boolean saveLastPos = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			saveLastPos = trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent carries no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from the saved
        // JSON file, and a fixed list is built at once from the resource arrays and shown. When it
        // is loading, the flags are recomputed only on a fresh start and the spinner is shown if
        // it is expanding.
        if (!Audio463050_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio463050_track_types, R.array.Audio463050_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The maximum age passed to LOAD is 86400000 ms (24 hours), except 0 while a track
                // info dialog is shown or pending.
                long maxAgeMs = 0;
                if (!showingTrackInfo && !saveLastPos)
                {
                    maxAgeMs = 86400000L;
                }

				Intent loadIntent = new Intent("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.LOAD", null, this, Audio463050_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463050_playlist.json");
				loadIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio463050/playlist_890630_758665_463050";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio463050_track_files,
                        R.array.Audio463050_track_titles, R.array.Audio463050_track_descriptions,
                        R.array.Audio463050_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio463050_track_types, R.array.Audio463050_track_files);

            if (Audio463050_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// The toolbar theme colours are applied now; onToolbarSwatchReady applies palette colours
		// later if a palette arrives.
		applyToolbarTheme(-1);
    }

    private boolean autoPlayPending;
	private boolean playlistExpandable;

	/**
	 * Removing the action view brings back the refresh icon, and clearing startProgressOnReady
	 * stops a later menu creation from restarting the spinner.
	 */
	private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressOnReady = false;
	}

	/**
	 * With the menu item present the spinner shows at once; otherwise startProgressOnReady asks
	 * onCreateOptionsMenu to show it.
	 */
	private void startRefreshSpinner()
	{
        boolean start = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            start = false;
		}
        startProgressOnReady = start;
	}

    /**
     * True only when a service is known and holds the same list as the playlist field by
     * isSamePlaylist.
     */
    private boolean isPlaylistActive()
	{
	    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * The seek bar is looked up each time because onStop drops it. If the service is not on this
     * list every control resets to zero and no-track; otherwise the bar is enabled, and a prepared
     * service sets max, position, times and maybe the title, starts the progress loop while
     * playing, installs a seek listener and sets the play and pause buttons.
     */
    private void updatePlayerControls()
	{
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
		{
			if (audioService == null || !isPlaylistActive())
			{
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

		            // The service's text replaces the title only when no view has been found yet,
		            // nothing was set, or the no-track text is showing; an error shown by the
		            // ERROR broadcast stays.
		            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			            setTrackTitle(audioService.getNowPlayingText());

                    String current;
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String total = TimeFormatter.format(duration);
                        setTotalTimeText(total);
                    }
                    else
                    {
                        String total = "0:00";
                        setTotalTimeText(total);
                    }

                    // The updater posts again every second while playing; a blink left over from a
                    // pause is stopped here.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                        // A pause's blink may still run if playback resumed while the screen was
                        // away.
                        stopBlinking();
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

				// The listener is replaced on every call. Only user drags seek, and the service
				// seeks only while it holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			    {
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				    {
                        if (fromUser && audioService != null)
					    {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
						    String current = TimeFormatter.format(progress);
						    setCurrentTimeText(current);
						}
					}

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar)
				    {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar)
				    {
				    }
				});

                // Reached only when the service is on this list, so isPlaying alone decides the
                // buttons.
                updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaybackSource(this);

		// serviceBinding blocks a second bind while the first is still connecting;
		// onServiceConnected later sets serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev758665.app890630.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Binds the audio cache service.
        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev758665.app890630.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Receivers are created only when their field is null; onStop unregisters and nulls them,
		// so each is registered once per start. LocalBroadcastManager delivers only broadcasts
		// sent within this app process.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

		// Refreshes controls from whatever service is already known before the new connection
		// arrives.
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio463050_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

		if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also runs while the bind is still pending, so a connection requested in
        // onStart is released even if it never arrived.
        if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		// Cached views are dropped, so the lazy lookups find them again after the next start.
		trackTitleView = null;
		seekBar = null;

        stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for expandable lists.
		if (playlistExpandable)
			AdManager.refreshAds();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row and player state are stored on every pause, so they survive the process
		// ending in the background.
		savePlaybackState();
		retainingInstance = false;
	}

	private boolean retainingInstance;

	/**
	 * retainingInstance is true from a configuration-change retain until the next onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();
	}

	@Override
	protected void onDestroy()
	{
		// A running info loader is cancelled so it cannot deliver into a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset; both buttons end showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the loader and removes the dialog, so the next showDialog
				// builds a fresh one and onPrepareDialog starts a new request.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown only when its value is non-empty and
		// hidden otherwise; a missing title shows track_has_no_title instead.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would find no content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A pending item starts a loader chosen by source: the HTML task for a new live stream
			// URL, empty info for a live stream whose URL already failed, the asset task for
			// bundled items and the file task otherwise. With no pending item, such as after a
			// recreation that saved none, the request has expired.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// A live stream whose URL failed last time skips the HTML fetch and shows empty info at
					// once; the Audio463050_HtmlInfoListener records a page that could not be read.
					if (isNewBadHtml(item.uri))
					{
						trackInfoItem = item;

						InfoLoaderTask.InfoLoaderTaskCallback listener = new Audio463050_HtmlInfoListener(this, item);

						HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					final AudioItem audioItem = item;
					InfoLoaderTask.InfoLoaderTaskCallback listener = new Audio463050_TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try
						{
							String filename;
							String audioLinkUrl = audioItem.uri;

							// A playlist still loading has no folder. A folder "music" and URL
							// "a.mp3" give the asset path "music/a.mp3"; a null or empty folder uses
							// the URL alone.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + audioLinkUrl;
							else
								filename = audioLinkUrl;
							// openFd throws IOException if no asset exists at the path; the catch
							// clears the request and posts a toast and the dialog removal to the
							// main thread.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(Audio463050.this, getString(R.string.error_getting_track_info, audioItem.title), Toast.LENGTH_LONG).show();
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						infoTask = task;

						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(Audio463050.this, R.string.error_getting_track_info_expired, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one that failed, so a repeated failing URL is
	 * not fetched again.
	 */
	private boolean isNewBadHtml(String audioUrl)
	{
		return audioUrl != null && !audioUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the request fields at once, then on the main thread removes the progress dialog,
	 * fills the info fields and shows the info dialog. With info other than TrackInfo.empty(), for
	 * example item "Radio" and song "Tune", the title becomes "Radio", a blank line, then "Tune",
	 * and the stream block lists status, listeners and bitrate; a streamStatus of 0 reads as
	 * offline.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			final AudioItem audioItem = item;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					trackShoutcast = "";

					// The comparison is by identity with the TrackInfo.empty() instance.
					if (info != null && info != TrackInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						String infoTitle = info.getSongTitle();
						if (infoTitle.length() > 0)
						{
							trackTitle = audioItem.title + newLine + newLine + infoTitle;
						}
						else
							trackTitle = audioItem.title;
						boolean online = info.streamStatus != 0;
						trackShoutcast = getString(online ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

    /**
     * Builds the share text from title, optional artist, album and year in brackets, and the URI
     * for cacheable items, then formats it with R.string.listening_to. For example title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". With no title only the URI is
     * used; a null item leaves the name empty.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
	    if (item != null)
	    {
	        String title = item.title;
	        if (title != null && title.length() > 0)
	        {
		        String artist = item.artist;
		        String album = item.album;
		        String year = item.year;
		        boolean goodArtist = artist != null && artist.length() > 0;
		        boolean goodAlbum = album != null && album.length() > 0;
		        boolean goodYear = year != null && year.length() > 0;
		        if (goodArtist || goodAlbum || goodYear)
		        {
		            title += " (";
		            if (goodArtist)
		            {
				        title += artist;
				        if (goodAlbum)
    				        title += ", " + album;
				        if (goodYear)
				            title += ", " + year;
				    }
				    else if (goodAlbum)
		            {
		                title += album;
		                if (goodYear)
		                    title += ", " + year;
		            }
		            else if (goodYear)
		            {
		                title += year;
		            }
		            title += ")";
		        }

		        if (item.isCacheable())
		            trackName = (title.length() > 0 ? title + " " : title) + item.uri;
		        else
		            trackName = title;
		    }
		    else
		    {
		        String src = item.uri;
		        if (src != null && src.length() > 0)
		            trackName = item.uri;
		    }
	    }

	    return getString(R.string.listening_to, trackName);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		// The share item is kept as an always-visible action only while shareMenuVisible;
		// otherwise it is removed.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without an expandable list the refresh item is removed; with one, the item is kept and a
        // spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked submenu entries are set from the stored modes each time the menu opens, so
		// they match changes made with the control bar buttons.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The info dialog's scroll offset is read from its live view so a recreated dialog can scroll
     * back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes 1 to 3 are the selectors passed by setSoundWithPermission, so each maps back
	 * to its sound type for the stored row. The pending fields are cleared after any result,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
			}
			break;
		}

		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll row is stored before the expansion so refreshPlaylistView can restore it
			// when PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			startPlaylistExpand();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
                // The repeat entries act only once a playlist exists.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
                setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.share)
		{
			String shareText = "";
			// Share prefers what the prepared service is playing, adding the URI of a cacheable
			// item; with no prepared service it describes the list's current item, and with no
			// text at all it names the app.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isCacheable())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = describeTrack(audioItem);
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, ThemeInfo.getAppName(this, accentColor));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
        {
            // The shuffle entries change the mode but leave handled false, so the method's result
            // then comes from the base class.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

		if (!handled)
		{
			boolean result = super.onOptionsItemSelected(item);
			if (!result)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int titleTextColor)
	{
		// A palette colour of -1 leaves the control bar background unchanged; the text colour is
		// passed on in every case.
		if (paletteColor != -1)
		{
			toolbarColor = paletteColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
            {
				controls.setBackgroundColor(toolbarColor);
            }
		}

		applyToolbarTheme(titleTextColor);
	}

	/**
	 * -1 takes the text colour of the toolbar theme. The inactive colour is that theme's secondary
	 * text colour and falls back to the active one. Shuffle and repeat start inactive; their
	 * update methods (at the end) recolour them when on.
	 */
	private void applyToolbarTheme(int paletteTextColor)
	{
		if (paletteTextColor == -1)
		{
			// With no toolbar_theme attribute, activeColor keeps its previous value.
			int paletteTheme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
			if (paletteTheme != 0)
			{
				activeColor = ThemeColors.getPrimaryTextColor(ThemeColors.getThemedContext(this, paletteTheme));
			}
		}
		else
		{
			activeColor = paletteTextColor;
		}

		inactiveColor = activeColor;
		int paletteTheme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
		if (paletteTheme != 0)
		{
			inactiveColor = ThemeColors.getSecondaryTextColor(ThemeColors.getThemedContext(this, paletteTheme), activeColor);
		}

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
		{
			title.setTextColor(activeColor);
		}
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
		{
			time.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView clock = (TextView) findViewById(R.id.time_total);
        if (clock != null)
		{
			clock.setTextColor(activeColor);
		}

		// The shuffle and repeat icons are then recoloured from the stored modes, so an enabled
		// mode gets the active tint again.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or
	 * item, when the item is a live stream, or when asking for a ringtone on a device without
	 * telephony. Otherwise SetRingtoneService receives the item, the list folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(final int position, final int type)
	{
		String extState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extState))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				else
				{
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
                    }
					else
					{
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type besides alarm, ringtone and
	 * notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(resId);
		return typeName;
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache is synced with the list; every cache change redraws the rows.
            if ("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED".equals(intent.getAction()) &&
                    cacheService != null)
            {
                // A running sync is cancelled before a new one starts, so at most one task updates
                // cache states at a time.
                if (cacheTask != null)
                    cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio463050.this;
                cacheTask.execute();
            }

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // brings the cache states of the playlist's tracks in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
		Audio463050 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			int count;
			AudioItem audio;

            boolean dataChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
                // autostart is whether caching is allowed and decides if cached files are kept;
                // autostartOthers is whether auto-download is on and decides if queued items
                // start.
                boolean autostart = CacheSettings.isCachingAllowed();
                boolean autostartOthers = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // tracked means the service holds this list; trackedItem is then its current
                    // item, otherwise AudioItem.empty().
                    boolean tracked = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackedItem = tracked ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audio = activity.playlist.getItem(i);
                        if (audio != null)
                        {
                            String audioUrl = audio.uri;
                            boolean isTrackedItem = audio.isSameItem(trackedItem);
                            if (activity.cacheService.hasItem(audioUrl))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(audioUrl);
                                // A downloaded flag stays set only when caching is allowed, the
                                // entry names a file and that file exists in the cache path;
                                // otherwise the flag is cleared.
                                if (item.downloaded) {
                                    boolean restart = false;
                                    if (autostart && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(item.fileName));
                                        if (file.exists())
                                            restart = true;
                                    }
                                    if (!restart) {
                                        activity.cacheService.setDownloadedFlag(audioUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED status without the flag gets the flag back when
                                    // the file exists, or else falls back to NONE.
                                    if (item.status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean restart = false;
                                        if (autostart && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            if (file.exists())
                                                restart = true;
                                        }

                                        if (restart) {
                                            // keep cached state
                                            activity.cacheService.setDownloadedFlag(audioUrl, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = item.status;
                                // Queued items start downloading when auto-download is on and the
                                // item is cacheable and not live. A PLAYING or STREAMING mark left
                                // on any item the service is not playing for this list becomes
                                // STOPPED.
                                if (autostartOthers && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isCacheable() && !audio.source.isLiveStream())
                                        activity.cacheService.startDownload(audio.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!tracked || !isTrackedItem) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its stored
                            // status stays.
                            if (tracked && isTrackedItem) {
                                CacheItem.CacheState state =
                                        activity.audioService.isPlaying() ?
                                        (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                                        (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
                                if (state != null) {
                                    activity.cacheService.setStatus(audioUrl, state);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service known, only the downloaded checks run.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audio = activity.playlist.getItem(i);
                        if (audio != null)
                        {
                            String audioUrl = audio.uri;
                            if (activity.cacheService.hasItem(audioUrl))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(audioUrl);
                                if (item.downloaded) {
                                    boolean restart = false;
                                    if (autostart && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(item.fileName));
                                        if (file.exists())
                                            restart = true;
                                    }
                                    if (!restart) {
                                        activity.cacheService.setDownloadedFlag(audioUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else {
                                    if (item.status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean restart = false;
                                        if (autostart && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            if (file.exists())
                                                restart = true;
                                        }

                                        if (restart) {
                                            // keep cached state
                                            activity.cacheService.setDownloadedFlag(audioUrl, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
			else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean readResult = (Boolean)result;
			// The rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled())
            {
				if (readResult) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
            }
		}
	}

    /**
     * The running sync task, if any; created on cache connect or LOADED and cancelled and cleared
     * in onStop.
     */
    private CacheSyncTask cacheTask;
}

/*
 * Shows a playlist of audio tracks in a RecyclerView with a play, pause and seek bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onCreate
 * either builds the playlist at once from resource arrays or asks Audio463047_PlaylistManager to
 * load or expand it, with the result arriving later as a local broadcast. onStart binds both
 * services and registers four local receivers, and onStop unbinds and unregisters them, so they
 * exist only while the activity is visible. The playlist field is the shared state: manager
 * broadcasts replace it, onServiceConnected swaps in the service's own object when both describe
 * the same playlist, and PlaylistCacheTask reconciles cache records against it in the background.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the UI playlist and
 * the service's playlist.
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
 * Acts as its own click listener for the control bar buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates, so every list and button
 * event ends up in a method of this class.
 */
public class Audio463047 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	// Constants.
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each CONTEXT_MENU_GROUP value is passed as the group id of a context menu entry and read
	 * back with getGroupId in onContextItemSelected to pick the action, while the entry's item id
	 * carries the track index; no two of these values may be equal.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHE = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
	 * preparation starts the loader task and the loader's completion opens the info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Aliases of the options submenu item ids, used by onPrepareOptionsMenu to find the submenu
	 * entry that matches the stored mode and check it.
	 */
	private static final int MENU_SHUFFLE = R.id.shuffle_mode_on;
	private static final int MENU_SEQUENTIAL = R.id.shuffle_mode_off;
	private static final int MENU_REPEAT_MODE_OFF = R.id.repeat_mode_off;
	private static final int MENU_REPEAT_MODE_SINGLE = R.id.repeat_mode_single; 
	private static final int MENU_REPEAT_MODE_ALL = R.id.repeat_mode_all;
	/**
	 * These codes serve both as the requestCode for ActivityCompat.requestPermissions and as the
	 * value kept in pendingRequestCode; onRequestPermissionsResult and setSoundWithPermission map
	 * them back to the RingtoneManager sound type.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult acts only on results
	 * that carry it.
	 */
	private static final int MODIFY_SETTINGS_REQUEST = 50;
	private static boolean defaultFlag = true;

	// ThemeChecker.
	private static MivorioActivity.ThemeChecker materialChecker = new MivorioActivity.ThemeChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist = null;
	private MenuItem refreshItem;
	/**
	 * Tint for the active state of the controls and indicators; applyThemeColors replaces both
	 * values from the toolbar theme before the indicators are first coloured.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set before bindService is called and serviceBound once onServiceConnected
	 * runs; onStop unbinds when either is true, so a bind still in progress is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flags that decide which context menu entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected carries out; shareMenuEnabled controls the options-menu share action
	 * instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;  // Share submenu.
	private boolean shareMenuEnabled = false;  // Share menu item.
	/**
	 * Next visibility the blink runnable applies to the current-time text; it flips on every run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it (dialog removal,
	 * track info display) run on the UI thread even when posted from a loader callback.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	int themeIndex = -1;
	/**
	 * needRefreshAction keeps the refresh action in the options menu; startProgressWhenReady
	 * records a request to animate it made before the menu item existed, which onCreateOptionsMenu
	 * then honours.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Track to start once both the playlist and the audio service are available; -1 means none. It
	 * comes from the launching intent's AutoPlayTrack extra and is cleared by whichever of
	 * onServiceConnected or refreshList uses it first.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing, saved in
	 * instance state and compared with the no_track string to decide whether a real title is
	 * showing.
	 */
	private String statusText;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private int lastRotation = -1;
	private PlaylistCacheTask playlistCacheTask;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * Text sections of the track info dialog, filled by fillShoutcastInfo and read by
	 * onPrepareDialog; they are saved in instance state so a rotation redraws the same dialog
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being loaded; while non-null the progress dialog belongs to it, and it is
	 * parcelled in onSaveInstanceState so the load restarts after a rotation.
	 */
	AudioItem gettingTrackInfo;
	InfoLoaderTask trackInfoTask;
	/**
	 * Declared volatile so a value written on another thread is seen by the main thread, where
	 * isNewBadHtml compares live-stream URIs against it.
	 */
	volatile String lastBadHtml;

	// Toggles the visibility of the current time while paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});


	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only while the "material" theme is active, as
		// judged by the shared ThemeChecker.
		return materialChecker.isThemeActive(this, "material");
	}

	/**
	 * True only for a non-null URI different from lastBadHtml. Example: with lastBadHtml "u1",
	 * "u1" gives false, so onPrepareDialog shows an empty info dialog instead of fetching the HTML
	 * again; null also gives false.
	 */
	private boolean isNewBadHtml(final String result) {
		return result != null && !result.equals(lastBadHtml);
	}

	/**
	 * Builds the share text for one track. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; a Shoutcast item then gets " " plus its URI. With an empty
	 * title only the URI is used, and a null item leaves an empty string; the result is finally
	 * formatted into the listening_to string.
	 */
	private String buildItemText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, and the parts present are joined with ", " in the order album,
				// artist, year.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else {
						if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				// Shoutcast items also get their URL.
				if (audioItem.isShoutcast()) {
					if (title.length() > 0)
						title += " ";

					title += audioItem.uri;
				}

				result = title;
			} else {
				// Use URL from audio item.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// Formatting happens on every path, including the null-item path with an empty argument.
		result = getString(R.string.listening_to, result);

		return result;
	}


	/**
	 * Background pass that brings the cache service's per-track records in line with the cache
	 * files and the service's playback state, then reports whether rows must be redrawn. The
	 * activity field must be set before execute; the task is created when the cache service
	 * connects and on a cache LOADED broadcast, and onStop cancels it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio463047 activity;

		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never touches the adapter, and a task that changed nothing leaves
			// the rows as they are.
			if (!isCancelled()) {
				Boolean notify = (Boolean) result;
				if (notify && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected final Object doInBackground(Object[] params) {
			// Works only when both the playlist and the cache service are present; with a bound
			// audio service it also derives PLAYING, STREAMING, PAUSED and STOPPED states,
			// otherwise it only checks cached files.
			boolean notify = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCachingAllowed();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is the empty item, so
					// isSameItem is false for every track and no row is treated as current.
					boolean playing = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.audioCacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(
										fileUri);

								// A record marked downloaded loses the flag when caching is off,
								// it has no file name, or the file is gone from the cache path.
								if (cacheItem.downloaded) {
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											!new File(
													activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists()) {
										// Cache disabled or file doesn't exist anymore.
										activity.audioCacheService.setDownloadedFlag(
												fileUri, false);
										notify = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											!new File(
													activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists()) {
										// File doesn't exist anymore.
										activity.audioCacheService.setStatus(fileUri,
												CacheItem.CacheState.NONE);
									} else {
										// File exists.
										activity.audioCacheService.setDownloadedFlag(
												fileUri, true);
									}
									notify = true;
								}

								CacheItem.CacheState status = cacheItem.status;
								// Queued downloads start here only when auto download is enabled
								// and the track is cacheable and not a live stream.
								if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
									// Start the queued download.
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.audioCacheService.startDownload(
												item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)) {
									// Check if it's still playing.
									if (!playing || !isCurrent) {
										activity.audioCacheService.setStatus(fileUri,
												CacheItem.CacheState.STOPPED);
										notify = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING when it
							// streams, PLAYING when it plays from cache, PAUSED when paused; any
							// other state leaves the status unchanged.
							if (playing && isCurrent) {
								if (activity.audioService.isPlaying()) {
									boolean streaming = activity.audioService.isStreaming();  // If false, must be playing from cache.
									if (streaming) {
										activity.audioCacheService.setStatus(fileUri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fileUri,
												CacheItem.CacheState.PLAYING);
									}
									notify = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fileUri,
											CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run, since there is no
					// playback state to reflect.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							if (activity.audioCacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(
										fileUri);
								if (cacheItem.downloaded) {
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											!new File(
													activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists()) {
										// Cache disabled or file doesn't exist anymore.
										activity.audioCacheService.setDownloadedFlag(
												fileUri, false);
										notify = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled ||
											activity.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											!new File(
													activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists()) {
										// File doesn't exist anymore.
										activity.audioCacheService.setStatus(fileUri,
												CacheItem.CacheState.NONE);
									} else {
										// File exists.
										activity.audioCacheService.setDownloadedFlag(
												fileUri, true);
									}
									notify = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				// Audio cache service is not bound.
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(notify);
		}
	}

	/**
	 * Audio cache service connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established, with
		 * the {@link android.os.IBinder} of the communication channel to the
		 * Service.
		 *
		 * @param name    The concrete component name of the service that has
		 *                been connected.
		 * @param service The IBinder of the Service's communication channel,
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through a reference it holds. The cache file is set
			// first, the second file is given to mergeAndDelete next, and only then does the sync
			// task start, so it works against the records as they stand after those two calls.
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile(
					"audio_cache.dat");

			audioCacheService.mergeAndDelete(
					"Audio463047_cache.dat");

			// Sync the list with the cache.
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = Audio463047.this;
			playlistCacheTask.execute();
		}

		/**
		 * Called when a connection to the Service has been lost.
		 * This typically occurs when the process hosting the service has
		 * crashed or been killed.
		 *
		 * @param name The concrete component name of the service whose
		 *             connection has been lost.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The pending loader is dropped along with the binding.
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};
	/**
	 * Also set from the return value of bindService in onStart, so it is true while a bind request
	 * is outstanding, before onServiceConnected runs.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheControl pendingCacheLoader;


	/**
	 * Audio service connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established, with
		 * the {@link android.os.IBinder} of the communication channel to the
		 * Service.
		 *
		 * @param name    The concrete component name of the service that has
		 *                been connected.
		 * @param service The IBinder of the Service's communication channel,
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Runs once the audio service is bound. It redraws the playback bar, restarts the
			// blink if this playlist is paused, reconciles the UI playlist with the service's,
			// starts any requested auto play and recolours the shuffle and repeat indicators.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();    // Audio service is now bound.

			// Make sure the button says the right thing.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						// Ensure blinking is enabled.
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service playlist with no tracks is handled like no playlist at all, so the UI
				// playlist is handed to the service.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// This is an existing playing playlist.
					if (playlist.isSamePlaylist(activePlaylist)) {
						// Service has the same playlist.
						playlist = activePlaylist;  // Playlist in service has playlist state.
						audioService.playerType = 0;
						audioService.setPlayWhenReady(false);

						// Need to update UI in case there were pending changes.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					// No active playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayWhenReady(false);
				}

				// Check for an auto play index.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// Start playing the first track.
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		/**
		 * Called when a connection to the Service has been lost.
		 * This typically occurs when the process hosting the service has
		 * crashed or been killed.
		 *
		 * @param name The concrete component name of the service whose
		 *             connection has been lost.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean autoPlayFirst;

	/**
	 * Enum.valueOf never returns null and throws on an unknown stored name, so the fallback chain
	 * below is reached only when no preferences object is returned; otherwise the stored
	 * PLAYLIST_MODE, defaulting to SEQUENTIAL, decides.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Try the stored preference, if available.
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Try the current playlist.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Use the values from the audio service.
				mode = audioService.getShuffleMode();
			} else {
				// Default is sequential.
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as the default; the playlist
	 * and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Try the stored preference, if available.
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Try the current playlist.
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// Use the values from the audio service.
				mode = audioService.getRepeatMode();
			} else {
				// Default is off.
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file; the outcome comes back as PLAYLIST_EXPANDED or ERROR on the manager receiver,
	 * which stops the refresh animation started at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio463047_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.assetPath = "Audio463047/playlist_890630_758665_463047";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The builder's playlist is handed to the manager before the service is started, since the
		// EXPAND intent carries only resource ids and the file name.
		Audio463047_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio463047_track_files);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio463047_track_titles);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio463047_track_descriptions);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio463047_track_types);
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME",
				"Audio463047_playlist.json");
		intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE tints the indicator with activeColor; SEQUENTIAL resets the icon and tints it with
	 * inactiveColor; any other value resets and dims it and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color = inactiveColor;

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the UI playlist and to the playlist loaded in the service, redraws the
	 * indicator, stores the mode with a synchronous commit and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update the playlist used by the UI.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the playlist loaded into the audio service.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If hasSameOrder reports that the service list already has the UI list's order,
				// it is not shuffled again so both show the same sequence; with no UI playlist it
				// is shuffled on its own.
				boolean isShuffled = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!isShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Update playlist mode in preferences.
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the UI with the repeat mode.
	 * 
	 * @param mode the repeat mode to use
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color = inactiveColor;

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the player's repeat mode and update the UI.
	 * 
	 * @param mode the new mode
	 * @param message a text string to display as a message (use null for no message)
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the mode through setRepeatMode, the UI playlist only through its
		// field; the indicator and the REPEAT_MODE preference follow.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Update playlist mode in preferences.
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show a yes or no dialog asking the user to confirm a permission request.
	 * @param message the message to display
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back presses and touches outside the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage (message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener (cancelListener);

		builder.create().show();
	}

	/**
	 * Carry the chosen sound type and track across the asynchronous permission dialog and the
	 * settings screen; -1 in either means nothing is pending, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Set the sound once permission to write to external storage is granted,
	 * requesting the permission first if needed.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		// The pending fields are set first because the dialog callbacks and
		// onRequestPermissionsResult read them later. Without WRITE_EXTERNAL_STORAGE the user
		// either sees a rationale or is asked directly; with it, the sound is set at once.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for write external storage permission.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Need to (possibly explain and) request WRITE_EXTERNAL_STORAGE permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog to explain the need for the WRITE_EXTERNAL_STORAGE permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio463047.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No need to explain - request WRITE_EXTERNAL_STORAGE permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission granted.
			switch (pendingRequestCode) {
				case PERMISSIONS_REQUEST_RINGTONE:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSIONS_REQUEST_NOTIFICATION:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSIONS_REQUEST_ALARM:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 there is no per-app write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;  // Assume Marshmallow permission isn't required.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Explains the need for WRITE_SETTINGS, then opens the system screen for this package; the
	 * user's choice is checked in onActivityResult, which continues with setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Show dialog to explain the need for the WRITE_SETTINGS permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog,int which){
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.
										ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI is built from a literal name, which has to match
								// the installed package for the settings screen to show this app.
								intent.setData(Uri.parse("package:" +
										"com.mivorio.dev758665.app890630"));
								startActivityForResult(intent, MODIFY_SETTINGS_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	/**
	 * The result code is not used; canWriteSettings is checked again instead. When granted and a
	 * request is pending, the flow continues and may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MODIFY_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// Granted.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Reset.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The pending track index picks the track; an empty grantResults array or a denial sets
	 * nothing. The pending fields are cleared on every path, including codes passed on to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granted.
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granted.
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granted.
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns the
	 * ringtone option off.
	 */
	private boolean hasTelephony() {
		// Disable ringtone option on Wi-Fi only devices.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Set the selected track as the ringtone, notification or alarm sound.
	 * @param index the track index
	 * @param ringtoneType the ringtone type
	 */
	private void setSoundForItem(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index)
						? playlist.getItem(index)
						: null;
				if (audioItem != null) {
					if (!audioItem.source.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
									show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage available.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Here when an item in the list is selected. Start playing the track at the specified index.
	 *
	 * @param index the track index
	 */
	@Override
	public final void onTrackSelected(int index) {
		// Negative indices are ignored; anything else is played through playTrackAt.
		if (index < 0)
			return;

		playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Build the context menu for the list item at the specified index.
	 *
	 * @param menu the context menu
	 * @param index the track index
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			// The cache entries follow the track's cache state; pause, stop and rewind act on the
			// service's current track of this playlist.
			if (item != null && CacheSettings.isCachingAllowed()) {
				CacheItem cacheItem = audioCacheService != null ?
						audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// Exactly one set is added: play from cache and delete for a downloaded file;
				// cancel for a queued or downloading one; otherwise download-and-play, download
				// and play stream.
				if (item.isCacheable() && !item.source.isLiveStream()) {
					if (cacheItem.downloaded) {
						menu.add(CONTEXT_MENU_GROUP_PLAY_CACHE, index, 0, R.string.audio_context_menu_play_cache);
						menu.add(CONTEXT_MENU_GROUP_DELETE_CACHED, index, 0, R.string.audio_context_menu_delete_cached);
					} else if (cacheItem.status == CacheItem.CacheState.QUEUED ||
							cacheItem.status == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						menu.add(CONTEXT_MENU_GROUP_PLAY_STREAM, index, 0, R.string.audio_context_menu_play_stream);
					}
				}
			}

			// The playlist is known to be non-null here because of the enclosing check.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				if (audioService.isPlaying()) {
					menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
				}
				if (audioService.isPlaying() || audioService.isPaused()) {
					menu.add(CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
					menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
			}
		}
	}

	/**
	 * Start playing the specified track index.
	 *
	 * @param index the track index
	 */
	private void playTrackAt(int index) {
		AudioItem audioItem = null;
		boolean startService = false;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPlayWhenReady(false);
			startService = true;
		}

		if (startService) {
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", index);

			// Start playing.
			startService(intent);

			// Look up the track title view again on the next update.
			trackTitleView = null;

			// If we haven't already bound to the service (it's running), then do it now.
			if (!serviceBound) {
				// Binding reuses the play intent; onServiceConnected then updates the UI, and when
				// already bound the UI is updated directly.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}


	/**
	 * Handle one of the playback or player navigation buttons.
	 * @param view the view that was clicked
	 */
	@Override
	public void onClick(final View view) {
		Intent intent;
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);

					startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// Update UI.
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// Update UI.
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
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				switch (mode) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share action is shown as an icon only when shareMenuEnabled is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
	 * stored so startRefreshAnimation can attach the progress view, including one requested
	 * earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the share action.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;

			// Remove the refresh action.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The shuffle submenu checks its shuffle entry for any mode other than SEQUENTIAL; the repeat
	 * submenu checks the entry for the current mode, and OFF or an unknown value checks the off
	 * entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check sequential or shuffle.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int subItemId = MENU_SEQUENTIAL;  // Assume default value.

				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					subItemId = MENU_SHUFFLE;
				}

				MenuItem subItem = shuffleSubMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Check repeat mode.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int subItemId = MENU_REPEAT_MODE_OFF;  // Assume default repeat mode.

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						subItemId = MENU_REPEAT_MODE_SINGLE;
						break;

					case ALL_TRACKS:
						subItemId = MENU_REPEAT_MODE_ALL;
						break;

					case OFF:
					default:
						break;
				}

				MenuItem subItem = repeatSubMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Items that leave result false, such as the two shuffle entries or repeat entries with no
	 * playlist, are passed on to the base class after their own handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (id) {
			case R.id.share:
				String appName;
				String playingMessage = "";
				// The share text prefers what the service is playing: its now-playing text unless
				// it is the no_track string, plus the URI for a Shoutcast item. Without a prepared
				// service it uses the selected track through buildItemText, and with neither it
				// falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					// Get title of currently playing media.
					appName = audioService.getNowPlayingText();
					if (appName != null && appName.length() > 0) {
						if (!appName.equals(getString(R.string.no_track))) {
							playingMessage = getString(R.string.listening_to,
									appName);
						}
					}

					// If source is shoutcast stream, append the URL.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShoutcast()) {
						if (playingMessage.length() > 0)
							playingMessage += " ";

						// Append URL to message.
						playingMessage += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If not, get title of selected track, if available.
                    AudioItem audioItem = playlist.getCurrentItem();
					playingMessage = buildItemText(audioItem);
				}

				if (playingMessage.length() == 0) {
					appName = getString(R.string.listening_to,
							ThemeInfo.getAppName(this, themeIndex));
				} else {
					appName = playingMessage;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						appName);
				startActivity(sendIntent);

				result = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			// The scroll position is stored first so refreshList can restore it once the expanded
			// playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				result = true;  // Prevent falling back to base class implementation.

                getEventName();
                getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;  // Prevent falling back to base class implementation.
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;  // Prevent falling back to base class implementation.
				break;

			default:
				break;
		}

		return result ? result : super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row (0 if none is fully visible), the player state and the
	 * current index in the activity's own preferences file, which differs from the one used for
	 * shuffle and repeat; refreshList reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			// Save list state.

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}


	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass to restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Every key here is read back in onCreate with the same spelling, including "LastBad7Html".
	 * The scroll offset is stored only while the info dialog is showing; otherwise onCreate reads
	 * its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable ("GettingTrackInfo", gettingTrackInfo);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * A color of -1 means the color is taken from the primary text color of the toolbar theme; if
	 * the theme attribute is missing, activeColor keeps its earlier value. inactiveColor is
	 * derived from activeColor through the theme's secondary text color when possible and equals
	 * it otherwise.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbar_theme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				color = ThemeColors.getPrimaryTextColor(ThemeColors.getThemedContext(this, toolbar_theme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// Dimmed color for inactive indicators.
			inactiveColor = ThemeColors.getSecondaryTextColor(ThemeColors.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat indicators start inactive until updateShuffleIndicator and
		// updateRepeatIndicator (at the end) recolour them for the current mode.
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private int toolbarColor;

	/**
	 * A color of -1 leaves the control bar background as it is; the text color is always passed
	 * on, so -1 there makes applyThemeColors derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout ll =
					(LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * releases both bindings, unregisters all four receivers and drops view references. onStart
	 * registers and binds again, because the fields are null again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio463047_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbind from service.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Don't leave stray animation.
		stopRefreshAnimation();
	}

	/**
	 * Empty and without a super call, so MivorioActivity's version never runs here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * statusText is updated even when the title view cannot be found, so the title survives in
	 * instance state.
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
	 * The manager receives the playlist itself through setCurrentPlaylist before the SAVE intent
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist () {
		Intent i = new Intent (
				"com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.action.SAVE", null,
				this, Audio463047_PlaylistManager.class);
		i.putExtra (
				"com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", "Audio463047_playlist.json");
		Audio463047_PlaylistManager.setCurrentPlaylist (playlist);
		startService (i);
	}


	/**
	 * Ignores every broadcast while the service is not playing this playlist. The STATE extra has
	 * to name a PlaybackState constant, because valueOf throws otherwise. Every state change ends
	 * with a redraw of the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED".equals (action)) {
				String state = intent.getStringExtra ("com.mivorio.dev758665.app890630.extra.STATE");
				intent.getIntExtra ("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf (state)) {
					case Playing:
						updateNowPlayingUi ();
						updatePlayPauseButtons (true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons (false);
						// Enable blinking mode to indicate pausing.
						if (blinker != null) {
							blinker.start ();
						}
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress (0);
						setTimeCurrent ("0:00");
						break;

					// A stopped track clears the title, unless the title already shows the
					// no_track text.
					case Stopped:
						resetSeekBarUi ();
						updatePlayPauseButtons (false);
						stopBlink();

						// Clear the track title unless it shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED".equals (action)) {
				// Position updates are dropped once onStop has cleared seekBar.
				if (seekBar != null)
				{
					final int pos = intent.getIntExtra ("com.mivorio.dev758665.app890630.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					setTimeCurrent(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String trackTitle = intent.getStringExtra ("com.mivorio.dev758665.app890630.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; a real title that arrives while the service is
				// stopped and a title is shown is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString (R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED".equals(action)) {
				// No action.
			} else if ("com.mivorio.dev758665.app890630.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra ("com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev758665.app890630.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * A cache LOADED broadcast with the service bound restarts the sync task, cancelling any
	 * running one; all four cache broadcasts then redraw the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// A loaded cache is synced with the list; every cache change redraws the rows.
			if ("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED".equals(intent.getAction()) &&
					audioCacheService != null) {
				if (playlistCacheTask != null)
					playlistCacheTask.cancel(true);
				playlistCacheTask = new PlaylistCacheTask();
				playlistCacheTask.activity = Audio463047.this;
				playlistCacheTask.execute();
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Loaded and expanded playlists replace the UI playlist, keep the stored shuffle and repeat
	 * modes, are synced to the service and redrawn; only a loaded one is saved again and refreshes
	 * the playback bar. NOT_LOADED triggers an expansion, and ERROR_EXPANDING stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if ("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old UI playlist; a service with no playlist also counts as active.
				boolean isActiveService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the playlist is replaced, because the loaded
				// playlist's own modes are overwritten with them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio463047_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Really just replacing the tracks list.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Something loaded - make sure it also is picked up by the service.
					syncPlaylist(playlist, audioService);

					refreshList ();

					// This also enables the indicator buttons.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save it.
					savePlaylist ();

					// Update if service is currently playing.
					if (isActiveService) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}

					updateNowPlayingUi ();

					// Ensure blinking when first coming back.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								// Ensure blinking is enabled.
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded - convert audio resources.
				expandPlaylist();
			} else if ("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActiveService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Completed conversion of resources to JSON markup.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist convertedPlaylist = Audio463047_PlaylistManager.getCurrentPlaylist ();
				if (convertedPlaylist != null) {
					// Really just replacing the tracks list.
					playlist = convertedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Something loaded - make sure it also is picked up by the service.
					syncPlaylist(playlist, audioService);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update if service is currently playing.
					if (isActiveService) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation ();
			} else if ("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
				// Got saved event - no action.
			} else if ("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.ERROR".equals (action)) {
				// Got error - get error status and stop animation.
				String statusName = intent.getStringExtra (
						"com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.
							valueOf (statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation ();
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Makes the service use the newly loaded playlist without losing its place. If the service
		 * holds a different playlist it is left alone; if it holds the same one, its current item
		 * is found in the new list and the player state is copied. Example: the service's track
		 * sat at index 3 and is at 5 in the loaded list, so the loaded list's current index
		 * becomes 5.
		 */
		private void syncPlaylist (Playlist playlist, AudioService service) {
			if (service != null && playlist != null) {
				// Get active playlist from service.
				Playlist activePlaylist = service.getPlaylist();
				if (activePlaylist != null) {
					Playlist.prepareSync();
					if (!activePlaylist.isEqualTo(Audio463047.this.playlist)) {
						if (!activePlaylist.isSamePlaylist (playlist)) {
							return;
						}

						// Sync the current track index.
						int current = activePlaylist.getCurrentIndex ();
						// The service's current index is kept only when the item there is still
						// the service's current item; otherwise the item is searched by value,
						// then by URI, and -1 means not found.
						if (current == -1 || !AudioItem.areSame (activePlaylist.getItem (current),
								service.getCurrentItem ())) {
							// Current item is different - look it up in the loaded playlist.
							AudioItem item = service.getCurrentItem ();
							if (item != null) {
								current = playlist.indexOf(item);
								if (current == -1) {
									current = playlist.indexOf(item.uri);
								}
							} else {
								current = -1;
							}
						}

						if (playlist.isValidIndex (current)) {
							playlist.setCurrentIndex (current);
						}
					}

					// Take over the player state of the service.
					playlist.playerState = service.getState();
				}

				service.setPlaylist(playlist);
				service.playerType = 0;
			}
		}
	}


	/**
	 * True only when the service is bound, a UI playlist exists and the service is playing that
	 * same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * The view is looked up lazily and cached.
	 */
	private void setTimeTotal(String currentTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(currentTime);
		}
	}

	private void setTimeCurrent(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}


	/**
	 * Without a refresh menu item the request is recorded so onCreateOptionsMenu can start the
	 * animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending-start flag is cleared on every call, so a stop made before the menu exists
	 * cancels the earlier request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	private void resetSeekBarUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeCurrent("0:00");
	}


	/**
	 * Looks the seek bar up again on each call. When the service is not playing this playlist it
	 * resets the bar, buttons, times and title; otherwise it sets the range and position from the
	 * service, starts the one-second progress updates while playing and installs the seek
	 * listener.
	 */
	private void updateNowPlayingUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				// Reset the UI.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				// Update the list UI.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			// Set the track position.
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// If no title is shown yet, show the track name.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getCurrentPosition();
				String timeString;
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					timeString = TimeFormatter.format(seekPos);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}

				setTimeCurrent(timeString);

				duration = audioService.getDuration();
				if (duration != -1) {
					timeString = TimeFormatter.format(duration);
				} else {
					timeString = "0:00";
				}

				setTimeTotal(timeString);

				// Update the progress bar.
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every second for as long as the service keeps
					// playing.
					seekBar.postDelayed(progressUpdater, 1000L);
					// A pause's blink may still run if playback resumed while the screen was away.
					stopBlink();
				}
			} else {
				seekBar.setProgress(0);
			}

			// User drags seek the service only while it plays this playlist, but the time text
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {
							// Seek when the user moves the slider.
							if (fromUser && audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setTimeCurrent(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Update the play and pause buttons.
	 *
	 * @param playing if true, playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingPlaylist();

		// Show the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Shared file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the activity's own
	 * preferences used by saveListState.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev758665.app890630.AudioActivity",
				Context.MODE_PRIVATE);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context menu entry is added with the track index as its item id and the action as
		// its group id (see onCreateTrackContextMenu). So the id is read back as an index and the
		// switch dispatches on the group, which means the CONTEXT_MENU_GROUP_* values must stay
		// distinct.
		int trackIndex = item.getItemId();
		// An item id of -1 carries no track index, so such entries go straight to the base class.
		if (trackIndex != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				// Builds a chain of pending intents: a play intent with the track index, playlist
				// id, manager prefix and title, which itself carries a pending intent that reloads
				// the saved playlist file. The cache service runs the play intent once the
				// download is done; each request code comes from IdGenerator so the pending
				// intents stay distinct.
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null &&
								audioItem.isCacheable() &&
								!audioItem.source.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist activePlaylist = playlist;
							String audioTitle = audioItem.title;

							// Pending intent to start audio.
							Intent audioIntent = new Intent(
									"com.mivorio.dev758665.app890630.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
							if (activePlaylist != null) {
								audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_ID", activePlaylist.id);
							}

							audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_MANAGER_PREFIX",
									Audio463047_PlaylistManager.getActionPrefix());
							if (audioTitle != null && !audioTitle.isEmpty()) {
								audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.TITLE", audioTitle);
							}

							Intent playlistIntent = Audio463047_PlaylistManager.createLoadIntent(
									this, "Audio463047_playlist.json");
							audioIntent.putExtra("com.mivorio.dev758665.app890630.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(
									this, requestCode, audioIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									// Start the download.
									audioCacheService.download(
											audioItem.uri,
											false,
											true,
											pendingIntent);
								} else {
									// Start audio cache service.
									intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								// Leaving with break runs the analytics calls after the switch
								// before returning true.
								break;
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					// Tracks that are missing, not cacheable or live streams end here without any
					// action.
					return true;

				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null &&
								audioItem.isCacheable() &&
								!audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.uri);
							} else {
								// Start audio cache service.
								intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev758665.app890630.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(
									audioItem.uri);
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_DELETE_CACHED:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(
										audioItem.uri);
							} else {
								// Ask the cache service to delete it.
								intent = new Intent("com.mivorio.dev758665.app890630.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev758665.app890630.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;

				// Both entries play through playTrackAt, then break to the analytics calls.
				case CONTEXT_MENU_GROUP_PLAY_CACHE:
				case CONTEXT_MENU_GROUP_PLAY_STREAM:
					playTrackAt(trackIndex);
					break;

				// Pause, stop and rewind act only when the entry's track is the current one of the
				// playlist the service is playing; any other case consumes the event without
				// action.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean validIndex = playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (validIndex) {
							audioService.playerType = 0;
							audioService.setPlayWhenReady(false);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean validIndex = playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (validIndex) {
							audioService.playerType = 0;
							audioService.setPlayWhenReady(false);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					return true;

				// A current track is sought to 0 and its cache progress reset; for another track
				// only the cache progress is reset, and only while the cache service is bound. The
				// list is redrawn when either happened.
				case CONTEXT_MENU_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean validIndex = playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (validIndex) {
							audioService.playerType = 0;
							audioService.setPlayWhenReady(false);

							// Rewind to the beginning of the current track.
							audioService.seekTo(0);

							// Clear cache progress, if any.
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(trackIndex),
										0);
							}

							// Update UI.
							validIndex = true;
						} else {
							if (audioCacheService != null) {
								// Clear cache progress, if any.
								audioCacheService.setProgress(
										playlist.getUri(trackIndex),
										0);

								// Update UI.
								validIndex = true;
							}
						}

						if (validIndex) {
							RecyclerView.Adapter adapter = recyclerView .getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				// Showing the progress dialog triggers onPrepareDialog, which reads
				// gettingTrackInfo and starts the loader.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							// Create a dialog to show the track info.
							boolean isWebSource = trackItem.source.isLiveStream();
							gettingTrackInfo = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;

				// The ringtone, alarm and notification entries first ensure write-settings
				// permission; setSoundWithPermission then takes care of storage permission.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					return true;

				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
						String itemText = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null) {
								String appName;
								itemText = buildItemText(shareItem);
								if (itemText.length() == 0) {
									appName = getString(R.string.listening_to,
											ThemeInfo.getAppName(this, themeIndex));
								} else {
									appName = itemText;
								}

								// The intent variable is set only when the share text could be
								// built, so the toast paths skip startActivity.
								Intent sendIntent = intent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										appName);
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
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			// Reached only through break, that is the play entries and a successful
			// download-and-play.
			getEventName();
            getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected (item);
	}

	/**
	 * Creates the adapter once with this activity as its listeners and afterwards only swaps its
	 * playlist. It then restores the saved scroll position and starts any requested auto play, but
	 * only while both the playlist and service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					(PlaylistAdapter.ContextMenuListener) this, playlist,
					R.layout.audio_list_row_audio463047));
		} else {
			// Update the source playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list scroll position.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start auto play, if requested.
		if (playlist != null && audioService != null) {
			boolean matchingPlaylist;
			if (autoPlayTrackIndex >= 0) {
				// Playlist loaded. Check for an auto play index.
				matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play starts only if the service is stopped, or paused on another playlist;
				// playback of this playlist is never interrupted. Example: paused on this same
				// playlist means the request is dropped.
				if (audioService.isStopped () ||
						(audioService.isPaused() &&
								!matchingPlaylist)) {
					// Start playing.
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (autoPlayFirst) {
				// Playlist loaded. Start playing the first track.
				matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped () ||
						(audioService.isPaused() &&
								!matchingPlaylist)) {
					// Start playing.
					playTrackAt(0);
				}
			} else {
				// Not changing playlists.
				return;
			}

			autoPlayFirst = false;
		}
	}


	/**
	 * Updates the seek bar and current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeCurrent("0:00");
					}

					// Update only when the player is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Without a current-time view the blinker is left running, since there is nothing to make
	 * visible again.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop ();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Sets up the control bar and list, restores instance state, reads the auto play request and
	 * then takes one of three playlist paths before theming the controls. recyclerView has to be
	 * found here, because later methods use it without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle(R.string.Audio463047_activity_title);

		ViewStub barViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (barViewStub != null) {
			barViewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated control bar keeps the id from its own layout.
			barViewStub.setInflatedId(-1);
			View inflated = barViewStub.inflate();
			if (inflated == null) {
				barViewStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener((View.OnClickListener) this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeInfo.getAccentColor(this);
		}

		// Restore status variables.
		boolean hadTrackInfo = false;
		// Every key read here is written in onSaveInstanceState; a saved in-progress item also
		// counts as having had track info, which affects the playlist load age below.
		if (savedInstanceState != null) {
			hadTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = hadTrackInfo;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null)
				hadTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Check for auto play.
		Intent intent = getIntent();
		if (intent != null) {
			// -1, the default, means no auto play was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// There are three paths. With no stored playlist and expandable tracks, the manager loads
		// the file and the refresh action is shown. With no stored playlist and fixed tracks, the
		// list is built from resources right away. With a stored playlist, it is shown, the refresh
		// flags are set and a running expansion resumes its animation.
		if (Audio463047_PlaylistManager.getCurrentPlaylist() == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio463047_track_types,
					R.array.Audio463047_track_files);
			if (playlistExpandable) {
				// A playlist will be loaded by broadcast receiver.
				needRefreshAction = true;

				// While track info is shown, load from the stored file regardless of age.
				long maxAge = showingTrackInfo || hadTrackInfo ? 0L :
						86400000L;

				// Load playlist.
				intent = new Intent (
						"com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.action.LOAD",
						null, this, Audio463047_PlaylistManager.class);
				intent.putExtra ("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME",
						"Audio463047_playlist.json");
				// Otherwise the stored file may be up to 86400000 ms (24 hours) old.
				intent.putExtra ("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);

				startService (intent);
			} else {
				// Fixed tracks need no manager: the playlist is built straight from the four
				// resource arrays and shown.
				String path =
						"Audio463047/playlist_890630_758665_463047";
				Playlist.PlaylistBuilder b =
						new Playlist.PlaylistBuilder(this);
				b.assetPath = path;
				b = b.addTracks(this, R.array.Audio463047_track_files,
						R.array.Audio463047_track_titles,
						R.array.Audio463047_track_descriptions,
						R.array.Audio463047_track_types);
				b.expandMode = Playlist.ExpandMode.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerClassName = getClass().getName();

				playlist = b.build();
				refreshList ();
			}
		} else {
			// Playlist exists.
			playlist = Audio463047_PlaylistManager.getCurrentPlaylist();
			refreshList ();
			// A fresh start works out again whether the playlist can be expanded; after a restore
			// the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio463047_track_types,
						R.array.Audio463047_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Check for expand mode.
			if (Audio463047_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// The volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		View adView = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	
	@Override
	public String[] getParentClassNamesArray () {
		return getResources ().getStringArray (R.array.activity_000_classes);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		View adView = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio463047_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
			AdManager.refreshAds();
	}


	@Override
	protected void onDestroy() {
		// A running info loader is cancelled so it cannot post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		// The audio service will be automatically unbound once there are
		// no more bound connections (e.g. another activity), so just clear the
		// reference here to make it easier to tell when its unbound.
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onStart() {
		// Binds with BIND_AUTO_CREATE, so the audio service is created for the binding if needed.
		// The cache binding records whether the bind was accepted; then each receiver is
		// registered if missing, and the UI is reset until the service connects.
		super.onStart();

		playbackSource = PodcastPreferences.getPlaybackSource(this);

		if (!serviceBound && !serviceBinding) {
			// Start and bind to the service.
			serviceBinding = true;
			Intent intent = new Intent (
					"com.mivorio.dev758665.app890630.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra ("com.mivorio.dev758665.app890630.extra.PLAYER_TYPE", 0);
			bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev758665.app890630.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.broadcast.STATE_CHANGED");
			filter.addAction ("com.mivorio.dev758665.app890630.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.mivorio.dev758665.app890630.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev758665.app890630.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev758665.app890630.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}

		// Set ringtone receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev758665.app890630.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Audio cache service receiver.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev758665.app890630.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev758665.app890630.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Make sure the state is reflected in the (possibly new) UI.
		updateNowPlayingUi();
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; both OK and cancel clear showingTrackInfo. Cancelling the progress
	 * dialog stops the loader and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater infoInflater = LayoutInflater.from(this);
				trackInfoView =
						infoInflater.inflate(
								R.layout.audio_track_info,
								null);
				AlertDialog.Builder infoBuilder =
						new AlertDialog.Builder(this);
				infoBuilder.setTitle(R.string.audio_context_menu_track_info);
				infoBuilder.setView(trackInfoView);
				infoBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						});
				infoBuilder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = infoBuilder.create();
				return dialog;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString (R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog (DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;

			default:
				dialog = null;
				break;
		}

		return dialog != null ? dialog :
				super.onCreateDialog(id);
	}

	/**
	 * The info dialog fills each section and hides its heading, separator and text when the value
	 * is empty; the description's scroll position is restored after layout through post. Preparing
	 * the progress dialog starts the matching loader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Methods to update the dialogs.
		TextView titleView, textView;
		View headingView, lineView;

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null)
					break;

				// The track info dialog.
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0)
						title = getString(R.string.track_has_no_title);

					titleView.setText(title);
				}

				// Artist.
				headingView =
						trackInfoView.findViewById(R.id.artist_heading);
				lineView =
						trackInfoView.findViewById(R.id.artist_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Album.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Year.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Shoutcast text.
				headingView = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Description.
				headingView =
						trackInfoView.findViewById(R.id.description_heading);
				lineView =
						trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable () {
								@Override
								public final void run () {
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem trackInfoItem = gettingTrackInfo;
				// Without an item there is nothing to load; removal is posted so it happens after
				// the dialog finishes showing.
				if (trackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				// Live streams fetch HTML unless the URI equals lastBadHtml, in which case an
				// empty info dialog is shown at once.
				if (trackInfoItem.source.isLiveStream ()) {
					// Start a task to get the HTML.
					if (isNewBadHtml(trackInfoItem.uri)) {
						gettingTrackInfo = trackInfoItem; // Must set for rotate.

						InfoLoaderTask.InfoLoaderTaskCallback callback =
								new Audio463047_HtmlInfoListener(this, trackInfoItem);

						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] {trackInfoItem.uri});
					} else {
						// Bad HTML but same item - just display UI with no info.
						showTrackInfo(trackInfoItem, TrackInfo.empty());
					}
				} else {
					// Start a task to get the file/shared media info.
					gettingTrackInfo = trackInfoItem;  // Must set for rotate.

					InfoLoaderTask.InfoLoaderTaskCallback callback =
							new Audio463047_TrackInfoCallback(this, trackInfoItem);

					// Load the info from the asset in the playlist's folder.
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetTask =
								new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetFile = trackInfoItem.uri;
							String assetFileWithFolder = assetFile;
							String folderPath = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the URI as it stands.
							if (folderPath != null && !"".equals(folderPath)) {
								assetFileWithFolder = folderPath + "/" + assetFile;
							}

							AssetFileDescriptor afd =
									getAssets().openFd(assetFileWithFolder);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ex) {
							// If openFd fails, the loader state is cleared and the progress dialog
							// is removed with the unable_to_get_track_info toast.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio463047_TrackInfoError(this));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] {trackInfoItem.uri});
					}
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Called by the loader callbacks; it clears the loader state right away and does the dialog
	 * work on the main thread through the handler. The progress dialog is removed, the texts are
	 * filled, the scroll is reset to the top and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo trackInfo) {
		// Clear the task.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillShoutcastInfo(trackInfoItem, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackInfoItem.uri);
				}
			});
		}
	}


	/**
	 * TrackInfo.empty() is compared by reference, so only that shared instance counts as no info.
	 * Example: item title "Radio X" and song "Tune" give "Radio X", two line breaks, then "Tune".
	 * Artist, album and year are always cleared, and the description comes from the item.
	 */
	private void fillShoutcastInfo(AudioItem trackInfoItem, TrackInfo trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
					trackInfoItem.title + eol + eol + trackInfo.getSongTitle() :
					trackInfoItem.title;
			// A non-zero streamStatus reads as online. The block has five lines: status,
			// current/unique listeners, peak, max and bitrate.
			shoutcastText = getString(trackInfo.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + eol +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners),
							Integer.valueOf(trackInfo.uniqueListeners)) + eol +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners)) + eol +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners)) + eol +
					getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = trackInfoItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
	}


	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen instead
	 * of queuing behind it.
	 */
	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				//Set the message
				toast.setText (message);

				//Display the message
				toast.show ();
			}
		}
	}
}

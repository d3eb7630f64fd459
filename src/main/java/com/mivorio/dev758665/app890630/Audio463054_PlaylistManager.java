/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. It also writes a PlaylistStatus to shared preferences so other components
 * can query progress through the static helpers. onHandleIntent routes each action. Load reads the
 * file through PlaylistLoader and keeps the result in the static loadedPlaylist. Expand rebuilds
 * that playlist with tracks from resource string arrays and can then save it. Save writes
 * loadedPlaylist to a file. Expand and save therefore need a prior load or setLoadedPlaylist call,
 * while cancellation is applied in onStartCommand against the loader or expander in use.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio463054_PlaylistManager extends IntentService {

   /**
    * Also used as the SharedPreferences file name (SHARED_PREFS_NAME), so changing it loses any
    * status already stored under the old name.
    */
   public static final String ACTIONS_PREFIX = "com.mivorio.dev758665.app890630.Audio463054.PlaylistManager";
   public static final String ACTION_LOAD_PLAYLIST = ACTIONS_PREFIX + ".action.LOAD";
   public static final String ACTION_CANCEL_PLAYLIST = ACTIONS_PREFIX + ".action.CANCEL";
   public static final String ACTION_EXPAND_PLAYLIST = ACTIONS_PREFIX + ".action.EXPAND";
   public static final String ACTION_SAVE_PLAYLIST = ACTIONS_PREFIX + ".action.SAVE";

   public static final String BROADCAST_PREFIX = ACTIONS_PREFIX + ".broadcast";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + ".ERROR";

   private static final String EXTRA_PREFIX = "com.mivorio.dev758665.app890630.PlaylistManager";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS =  EXTRA_PREFIX + ".extra.STATUS";

   private static final String SHARED_PREFS_NAME = ACTIONS_PREFIX;
   private static final String SHARED_STATUS_KEY = "STATUS";

   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to cancel work in progress.
    */
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Mirrors the last value passed to setStatus; broadcasts send status.name() so receivers can
    * tell outcomes apart.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so the playlist outlives this service instance, which IntentService stops once its
    * queue is empty; expand and save read it on later starts.
    */
   private static Playlist loadedPlaylist;
   /**
    * Set only by a cancel request in onStartCommand; load and expand check it after their work,
    * and each new instance starts at false.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcaster;

   public Audio463054_PlaylistManager() {
      super("Audio463054_PlaylistManager");
   }

   /** Create an intent that loads a playlist from file regardless of its age */
   static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio463054_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, which only applies ages
      // greater than 0.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /** Load a playlist from file */
   private Playlist loadPlaylist(
           String filename,
           long maxAgeMilliseconds
   ) {
      // Returns null when the header read is cancelled or fails, the file is stale or missing, or
      // an IOException occurs; setStatus records which case happened for the caller's broadcast.
      Playlist playlist = null;
      // Kept in the field rather than a local so a cancel request can reach it during the read.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long currentTime = System.currentTimeMillis();
            loader.readHeader(this, filename);
            // No status is set here, so it stays LOADING; onHandleIntent then reports
            // CANCELLED_LOADING if the loader was cancelled, or PLAYLIST_NOT_LOADED with status
            // LOADING otherwise.
            if (loader.isCancelled() || loader.hasError()) {
               playlist = null;
            }
            else {
               long timeStamp = loader.savedAtMillis;
               long elapsed = currentTime - timeStamp;
               // With the one-day default of 86,400,000 ms, a file saved two days ago gives
               // elapsed 172,800,000 and is STALE; a negative elapsed (timestamp after the current
               // clock) is also treated as stale.
               if (maxAgeMilliseconds > 0 && (elapsed < 0 || elapsed > maxAgeMilliseconds)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Let the AudioService know that we have finished loading
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   public static String getActionPrefix() {
      // Adds the trailing dot so callers can test action strings with startsWith.
      return ACTIONS_PREFIX + ".";
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist) {
      // Lets other classes seed the playlist that ACTION_EXPAND_PLAYLIST and ACTION_SAVE_PLAYLIST
      // operate on.
      Audio463054_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }


   /** Save a playlist to file */
   private void savePlaylist(
           Playlist playlist,
           String filename
   ) {
      // A null or empty name or missing playlist fails at once with ERROR_SAVING and no file
      // access.
      if (playlist == null
       || filename == null
       || "".equals(filename)
      ) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the loader field; onDestroy skips cancelling the loader while status is
         // SAVING, so a destroy does not abort a write in progress.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         else {
            try {
               loader.writePlaylist(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(broadcasterCategory);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               // broadcaster is set in onCreate, so this path needs the service to have been
               // created.
               broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }


   /** Update shared preferences with the current status */
   private void setStatus(PlaylistStatus newStatus) {
      // Uses commit, which writes synchronously, so getStatus from another component sees the new
      // value before any broadcast that follows.
      status = newStatus;
      SharedPreferences sharedPreferences =
         getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(SHARED_STATUS_KEY, newStatus.name());
            editor.commit();
         }
      }
   }
   /**
    * Every broadcast carries this category, so a receiver's IntentFilter must list
    * CATEGORY_DEFAULT to match.
    */
   private static final String broadcasterCategory = Intent.CATEGORY_DEFAULT;

   /**
    * Sends the current status name, so callers set the specific error status before calling this;
    * filename and playlistId are attached only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_ERROR);
      intent.addCategory(broadcasterCategory);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      // Reads shared preferences rather than the field, so it works from any component without a
      // service instance.
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      // EXPANDING counts as loading and also (in isSaving) as saving, because an expand may end
      // with a save.
      return
            status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return
            status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING;
   }

   private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      // UNKNOWN when nothing has been stored; a stored string that names no PlaylistStatus
      // constant makes valueOf throw IllegalArgumentException.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences =
         contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (sharedPreferences != null
       && sharedPreferences.contains(SHARED_STATUS_KEY)
      ) {
         String str = sharedPreferences.getString(SHARED_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(str);
      }
      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Ends running or pending load and expand work when the service is torn down, but never a
      // loader that is writing a save.
      if (status != PlaylistStatus.SAVING
       && loader != null
       && (loader.isRunning() || loader.isPending())
      ) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null
       && (expander.isRunning() || expander.isPending())
      ) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, files older than one day count as stale; newLoadIntent
            // passes 0 to load regardless of age.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
               // Checked after loadPlaylist returns, so a cancel that arrives mid-read is reported
               // as CANCELLED_LOADING even if a playlist was read.
               if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())
               ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(broadcasterCategory);
                     // Stored before the broadcast so receivers calling getLoadedPlaylist see this
                     // playlist.
                     setLoadedPlaylist(playlist);
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else {
                  // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                  // the header read was cancelled or failed.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(broadcasterCategory);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever a previous load or setLoadedPlaylist left here.
            final Playlist originalPlaylist = getLoadedPlaylist();
            Playlist newPlaylist = null;
            if (originalPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else {
               final String originalPlaylistId = originalPlaylist.id;
               // Defaults to 0 when absent, so callers must supply all four array resource ids for
               // getStringArray to find them.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // True only if the flag is set and filename is not empty; a null filename still
               // passes and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding =
                  !"".equals(filename)
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  newPlaylist = null;
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Returns before building anything, reporting the original playlist's id.
                  broadcastError(null, originalPlaylist.id);
                  return;
               }
               else if (originalPlaylist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // Reuses the original id and name and copies the playback flags below, so the
                     // expanded playlist replaces the original under the same id.
                     expander = new Playlist.PlaylistBuilder(
                        originalPlaylist.id, originalPlaylist.name);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        builder.forShuffle = originalPlaylist.forShuffle;
                        builder.allowRepeats = originalPlaylist.allowRepeats;
                        builder.allowSkip = originalPlaylist.allowSkip;
                        builder.allowPause = originalPlaylist.allowPause;
                        builder.ownerClassName = originalPlaylist.ownerClassName;
                        // The four arrays are passed together as parallel per-track lists of
                        // files, titles, descriptions and track types.
                        newPlaylist =
                           builder.addTracks(
                                 files
                                 , titles
                                 , descriptions
                                 , trackTypes
                              )
                              .build();
                     }
                  }
               }
               // A cancel that reaches the expander during addTracks or build wins over any
               // playlist it produced.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
               else if (newPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // Informs the AudioService that we now have an expanded playlist
                  AudioService.onPlaylistExpanded(newPlaylist);

                  if (newPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(broadcasterCategory);
                     // Replaces the stored playlist before saving, so the save and later
                     // ACTION_SAVE_PLAYLIST requests write the expanded version.
                     setLoadedPlaylist(newPlaylist);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, filename);
                  }
               } else {
                  // Reached when getResources returned null or build produced no playlist.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently stored; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel either of the following actions if requested
      if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
         // This runs on the main thread before the intent is queued, so it can reach a load or
         // expand already running on the worker thread.
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         this.stopSelf();
      }
      // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}

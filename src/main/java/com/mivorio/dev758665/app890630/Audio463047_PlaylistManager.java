/*
 * An IntentService that loads, saves and expands playlists on its worker thread, one queued intent
 * at a time. Every step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file. The static isLoading, isExpanding and isSaving checks read that file
 * from any context. Results go out as local broadcasts with the status, file name or playlist ID
 * as extras. ACTION_CANCEL is handled in onStartCommand on the main thread: it flags the request
 * and cancels the loader or expander the worker may be using. The static currentPlaylist is the
 * playlist that saving and expanding start from, and it is replaced after a successful load or
 * expand.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio463047_PlaylistManager extends IntentService {

    /**
     * Private preferences file; the status is stored under the key "STATUS" as the enum constant's
     * name.
     */
    private final static String PREFS_NAME = "com.mivorio.dev758665.app890630.Audio463047.PlaylistManager";
    
    private final static String ACTION_PREFIX = "com.mivorio.dev758665.app890630.Audio463047.PlaylistManager.";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
     * use these constants rather than rebuilding the strings.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev758665.app890630.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Expects FILENAME and optionally MAX_AGE_MILLISECS.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Reads the four *_RES_ID extras plus FILENAME and SAVE_AFTER_EXPANDING, and expands
     * currentPlaylist.
     */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Saves currentPlaylist to the file named by FILENAME.
     */
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand; the intent is still queued afterwards, but onHandleIntent
     * matches no branch for it.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /**
     * Carries STATUS (such as STALE, NOT_FOUND or ERROR_LOADING) and FILENAME.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries STATUS, plus FILENAME or PLAYLIST_ID when the failing step knows them.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public final static String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public final static String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    public final static String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public final static String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    public final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    public final static String STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * A positive value rejects files saved longer ago than this; 0 or less turns the age check
     * off.
     */
    public final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * The worker thread writes these, while onStartCommand and onDestroy read them on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    private volatile boolean cancelRequested;
    
    /**
     * Static, so the value outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING
                    || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING
                    || currentStatus == PlaylistStatus.EXPANDING);
    }

    public Audio463047_PlaylistManager() {
        super("Audio463047_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so a write on the worker is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio463047_PlaylistManager.class);
        intent.putExtra(Audio463047_PlaylistManager.FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads
        // however old it is.
        intent.putExtra(Audio463047_PlaylistManager.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    
    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and a
     * BROADCAST_ERROR carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy that arrives meanwhile targets
            // this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio463047_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio463047_PlaylistManager.FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the static status checks see the new value once this
     * returns. broadcastError reads the status field, so set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (fileName != null) intent.putExtra(FILENAME, fileName);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on a stale, missing, unreadable or cancelled file. Each case except
     * cancellation sets its own status; a cancelled or finished header read leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.readHeader(this, fileName);
                if (loader.isCancelled() || loader.isFinished()) return null;
                // Example: maxAgeMillis 86400000 with a file saved 25 hours ago gives an age of
                // 90000000, so the file is STALE. A negative age, meaning a save time later than
                // now, is also stale.
                long age = now - loader.savedAtMillis;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is given the playlist here, before onHandleIntent stores it as
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService delivers queued intents one at a time.
        if (intent == null) return;
        
        final String action = intent.getAction();

        // Load a playlist from a file
        if (ACTION_LOAD.equals(action)) {
            
            setStatus(PlaylistStatus.LOADING);
            
            final String fileName = intent.getStringExtra(FILENAME);
            // Without the extra, files older than 86400000 ms (24 hours) count as stale.
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            
            // LOADING is already stored, so the status changes from LOADING to ERROR_LOADING
            // before the error broadcast.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // A cancel outranks the result: even a loaded playlist is dropped, and currentPlaylist
            // keeps its old value.
            if (cancelRequested 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Covers the STALE, NOT_FOUND and ERROR_LOADING cases; the STATUS extra tells
            // receivers which one happened.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast is sent, so receivers that call getCurrentPlaylist see
                // the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(FILENAME, fileName);
                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            
        // Save the current playlist
        } else if (ACTION_SAVE.equals(action)) {
            
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra(FILENAME);
            savePlaylist(currentPlaylist, fileName);

        // Expand the current playlist with the tracks from the resource arrays.
        // Optionally save the expanded playlist.
        } else if (ACTION_EXPAND.equals(action)){
            
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist builtPlaylist = null;
            
            // Snapshot of the shared playlist, so later changes to currentPlaylist do not affect
            // this expand.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            // A missing extra gives ID 0, and getStringArray throws Resources.NotFoundException
            // for that ID.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(FILENAME);
            // A missing FILENAME is null, which passes the empty-string test; savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before building stops the expand before any resources are
            // read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                    
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        // Retain the information of the base playlist
                        expander.files = basePlaylist.files;
                        expander.descriptions = basePlaylist.descriptions;
                        expander.titles = basePlaylist.titles;
                        expander.trackTypes = basePlaylist.trackTypes;
                        expander.ownerClassName = basePlaylist.ownerClassName;
                        
                        // Build the playlist from the resource arrays
                        builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                    }
                }
            }
            
            // A cancel during building discards the result, even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (builtPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService gets the built playlist, before currentPlaylist switches to
                // it.
                AudioService.onPlaylistExpanded(builtPlaylist);
                
                if (builtPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = builtPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID, builtPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(builtPlaylist, fileName);
                }
            } else {
                // Reached when getResources returned null or build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
    }
}

/*
 * Runs playlist jobs one at a time on a background worker: it loads a saved playlist from a file,
 * expands the loaded playlist with tracks taken from string-array resources, and saves a playlist
 * to a file. Requests arrive as intents, and results go out as broadcasts that stay inside the
 * app. Each step records a PlaylistStatus in memory and in private shared preferences, so static
 * helpers can report progress without a service instance. The current playlist is kept in a static
 * field, so a load must run before an expand or a save has anything to work on. A cancel request
 * is caught on the main thread and stops the loader or builder that the worker is using.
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

public class Audio463050_PlaylistManager extends IntentService
{

    public Audio463050_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio463050_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Writes the status to the in-memory field and to shared preferences. Because commit() writes
     * synchronously, a later getStatus call from another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
                return;
            }
        }
    }

    /**
     * Reads the header first, so a stale file is rejected without reading its tracks. Returns null
     * when the file is stale, missing, unreadable or cancelled, and the status tells these cases
     * apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        try
        {
            loader = new Playlist.PlaylistLoader();
            if (loader != null)
            {
                // Holds the current time for now; after the header is read it becomes the file's
                // age.
                long age = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    // A stored playlist older than the allowed age (when one is given) is not used
                    age -= loader.savedAtMillis;
                    // A maxAge of 0 or less turns the check off; createLoadIntent relies on this.
                    // With the 24-hour default, a file saved 90,000,000 ms ago is STALE because
                    // its age exceeds 86,400,000. A negative age, meaning the saved time is later
                    // than now, also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends its
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a write failure all end at ERROR_SAVING with
     * an error broadcast. Only a successful write returns early and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN before any status has been stored.
     * The stored text always comes from name(), so valueOf maps it back to the same constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return current;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix. The extra keys use
     * a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.";
    }

    /**
     * Sets max age to 0 so the loaded file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.LOAD", null, context, Audio463050_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status, so callers set the error status before they
     * call this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        // EXPANDING counts here as well as in isLoading, because an expand may end with a save.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the same static field that LOAD and EXPAND update, so the next EXPAND or SAVE works
     * on this playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so onHandleIntent always has
        // a broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so a file write in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles one queued intent at a time. A CANCEL intent also
     * arrives here, but it needs no work here because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. It applies when the
                // intent has no max-age extra.
                long maxAge = intent.getLongExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins over a result: even a playlist that did load is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed or stale
                        // load leaves the previous playlist in place.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra holds the reason set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else
            if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = loadedPlaylist;
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String playlistId = current.id;
                    // Each id defaults to 0 when its extra is missing, and 0 names no resource, so
                    // callers must supply all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read, and
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    // A cancel that arrived before the build starts ends the job here, and the
                    // resources are never read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Keeps the current id, title, author, image, description, link and owner screen.
                            // Only the tracks come from the four arrays, in files, titles,
                            // descriptions, types order.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String types[] = resources.getStringArray(typesResId);
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.description = current.description;
                                expander.link = current.link;
                                expander.ownerClassName = current.ownerClassName;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the build is reported even if build() returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
                        // broadcast goes out and before any save begins.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker call, so isSaving sees SAVING only
                            // once this point is reached.
                            savePlaylist(expanded, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist reports ERROR_SAVING at once.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev758665.app890630.PlaylistManager.extra.FILENAME"));
            } else
            {
                "com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.mivorio.dev758665.app890630.Audio463050.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or builder that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and the static accessors can reach it. LOAD and
     * EXPAND write it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the main thread cancels it while the worker thread builds with it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by onStartCommand and checked by the worker. Once set, it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * An in-memory copy of the last status. Other components read the copy in preferences through
     * getStatus.
     */
    private volatile PlaylistStatus status;
}

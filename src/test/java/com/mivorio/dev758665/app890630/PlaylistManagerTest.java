/*
 * Drives each audio screen's playlist manager service with SAVE, LOAD, CANCEL and EXPAND intents,
 * then checks the broadcasts it sends and the status it stores. The receiver registered in setUp
 * records every broadcast as the last segment of its action plus its STATUS extra. run() clears
 * that record, starts the manager and has the DeviceServices instance handle the intent, so only
 * that one action's broadcasts come back. storedStatus reads the same status back from the
 * manager's shared preferences. Tests that cancel first call onStartCommand directly on the
 * instance DeviceServices holds, so the cancel takes effect before the next action runs.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist managers' refusals, each started with the intents its screen sends (AudioScreenTest
 * has the expand, save and load of each screen's list).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix for action names, extra keys, preference names and the manager class names
     * built from a screen's simple name.
     */
    private static final String PACKAGE = "com.mivorio.dev758665.app890630.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last run(), in the shortened form the receiver below builds.
     */
    private final List<String> sent = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent broadcast) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Keeps only the text after the last dot: a
            // ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" action with status STALE is
            // recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast without a STATUS extra as
            // just "PLAYLIST_SAVED".
            sent.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
    };
    private DeviceServices services;

    @Before
    public void setUp() throws Exception {
        services = new DeviceServices();
        IntentFilter filter = new IntentFilter();
        // Every screen's four result actions go into one filter, so a single receiver hears any
        // manager; the actions are namespaced by screen, e.g. PACKAGE +
        // "Audio463047.PlaylistManager.broadcast.ERROR".
        for (Object[] screen : Screens.AUDIO) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE + ((Class<?>) screen[0]).getSimpleName() + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (services != null)
            services.destroy();
    }

    /**
     * Builds an explicit intent to the manager class found by name as PACKAGE + screen +
     * "_PlaylistManager", with the action namespaced by the screen and the file name in the
     * FILENAME extra; a null file still puts the extra, holding null.
     */
    private Intent intent(String screen, String action, String file) throws Exception {
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, context,
                Class.forName(PACKAGE + screen + "_PlaylistManager")).putExtra(EXTRA + "FILENAME", file);
    }

    /** Starts the screen's manager with the action, as the screen does; returns what it broadcast. */
    private List<String> run(String screen, String action, String file) throws Exception {
        // Clearing first means the returned list holds only what this one action broadcast, which
        // the exact-list assertions rely on.
        sent.clear();
        context.startService(intent(screen, action, file));
        // Robolectric's startService only records the intent; this call is what gets the manager
        // to handle it before the list is read.
        services.run();
        return sent;
    }

    /**
     * The manager's preferences are named after it, PACKAGE + screen + ".PlaylistManager", and
     * mode 0 is MODE_PRIVATE; the result is null when no STATUS was stored.
     */
    private String storedStatus(String screen) {
        return context.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void aFileSavedMoreThanADayAgoIsStale() throws Exception {
        // The save needs a list in the manager, so an empty one is set; the save then writes
        // list.json where getFileStreamPath finds it below.
        Audio463050_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(context).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run("Audio463050", "SAVE", "list.json"));
        // Backdates the file by two days (2 × 86,400,000 ms), past the one-day age at which a load
        // reports STALE.
        context.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run("Audio463050", "LOAD", "list.json"));
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        // none.json was never saved, so the load reports NOT_FOUND and stores that status as well.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run("Audio463051", "LOAD", "none.json"));
        assertEquals("NOT_FOUND", storedStatus("Audio463051"));
    }

    @Test
    public void anEmptyFileNameIsALoadError() throws Exception {
        // An empty name comes back as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED like a missing file.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run("Audio463054", "LOAD", ""));
        assertEquals("ERROR_LOADING", storedStatus("Audio463054"));
    }

    /** CANCEL is handled as it arrives, on the main thread; the load after it is dropped even though the file reads. */
    @Test
    public void aLoadAfterCancelIsCancelled() throws Exception {
        Audio463047_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        run("Audio463047", "SAVE", "list.json");
        // Called directly on the held instance (flags 0, start id 1), so CANCEL is applied at once
        // instead of waiting for services.run().
        services.get(Audio463047_PlaylistManager.class).onStartCommand(intent("Audio463047", "CANCEL", null), 0, 1);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run("Audio463047", "LOAD", "list.json"));
        assertEquals("CANCELLED_LOADING", storedStatus("Audio463047"));
    }

    /** Gives each screen's manager a list without tracks, as the screens do before an EXPAND. */
    private void giveEachManagerAList() {
        // Two managers take setCurrentPlaylist and two setLoadedPlaylist, matching the setter each
        // manager class offers.
        Audio463047_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        Audio463050_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(context).build());
        Audio463051_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        Audio463054_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(context).build());
    }

    /** The player, running without a list, gets the expanded list from each screen's manager. */
    @Test
    public void thePlayerGetsTheExpandedList() throws Exception {
        // The player is fetched once, before the loop, so every EXPAND below delivers to this same
        // instance.
        AudioService player = services.get(AudioService.class);
        giveEachManagerAList();
        for (Object[] screen : Screens.AUDIO) {
            String name = ((Class<?>) screen[0]).getSimpleName();
            Intent expand = intent(name, "EXPAND", "");
            for (String kind : new String[] {"files", "titles", "descriptions", "types"}) {
                // Each extra is named from the kind, e.g. "files" gives FILES_RES_ID and "types"
                // gives TRACK_TYPES_RES_ID, and holds the id of the array "<screen>_track_<kind>";
                // getIdentifier returns 0 when no such array exists.
                expand.putExtra(EXTRA + (kind.equals("types") ? "TRACK_TYPES" : kind.toUpperCase()) + "_RES_ID",
                        context.getResources().getIdentifier(name + "_track_" + kind, "array", context.getPackageName()));
            }
            // Clearing the player's list each pass means the size read below comes from this
            // screen's expand alone.
            player.setPlaylist(null);
            context.startService(expand);
            services.run();

            // Each screen's track arrays list five tracks, so the expanded list has five entries.
            assertEquals(name, 5, player.getPlaylist().size());
        }
    }

    /** An EXPAND after CANCEL reports the cancel alone, on each screen's manager. */
    @Test
    public void anExpandAfterCancelIsCancelledOnce() throws Exception {
        giveEachManagerAList();
        for (Object[] screen : Screens.AUDIO) {
            String name = ((Class<?>) screen[0]).getSimpleName();
            // asSubclass(Service.class) types the class found by name so services.get returns a
            // Service whose onStartCommand can be called.
            services.get(Class.forName(PACKAGE + name + "_PlaylistManager").asSubclass(Service.class))
                    .onStartCommand(intent(name, "CANCEL", null), 0, 1);

            // Although a file name is given, the expand yields exactly one ERROR broadcast and no
            // playlist result.
            assertEquals(name, Arrays.asList("ERROR CANCELLED_EXPANDING"), run(name, "EXPAND", "list.json"));
            assertEquals(name, "CANCELLED_EXPANDING", storedStatus(name));
        }
    }
}

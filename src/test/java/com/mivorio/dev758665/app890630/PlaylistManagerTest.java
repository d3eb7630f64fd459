package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers' jobs, each started with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.mivorio.dev758665.app890630.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();

    /** Hands one intent to a new manager as its worker thread would; returns what it broadcast. */
    private List<String> run(IntentService manager, String screen, Intent intent) throws Exception {
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                String action = broadcast.getAction();
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                sent.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return sent;
    }

    private <T extends IntentService> T manager(Class<T> type) {
        return Robolectric.buildService(type).create().get();
    }

    private Intent intent(Class<? extends IntentService> type, String screen, String action, String file) {
        Intent intent = new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, context, type);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private int array(String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private String storedStatus(String screen) {
        return context.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The list a screen builds from its arrays and hands to its manager before EXPAND or SAVE. */
    private Playlist seed(String screen, boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.assetPath = screen + "/playlist_890630_758665_" + screen.substring(5);
        if (withTracks) {
            builder.addTracks(context, array(screen + "_track_files"), array(screen + "_track_titles"),
                    array(screen + "_track_descriptions"), array(screen + "_track_types"));
        }
        return builder.build();
    }

    private void expandSaveAndLoad(Class<? extends IntentService> type, String screen,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws Exception {
        String file = screen + "_playlist.json";
        setPlaylist.accept(seed(screen, false));
        Intent expand = intent(type, screen, "EXPAND", file);
        expand.putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(type), screen, expand));
        assertTrue(context.getFileStreamPath(file).isFile());
        Playlist expanded = getPlaylist.get();
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(4).isShoutcast());

        setPlaylist.accept(null);
        Intent load = intent(type, screen, "LOAD", file);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager(type), screen, load));
        assertTrue(getPlaylist.get().isEqualTo(expanded));
        assertEquals(expanded.getItem(2).title, getPlaylist.get().getItem(2).title);
        assertEquals(screen, getPlaylist.get().folder);
        assertEquals("FRESH", storedStatus(screen));
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksNextStartLoadsThem() throws Exception {
        expandSaveAndLoad(Audio463047_PlaylistManager.class, "Audio463047",
                Audio463047_PlaylistManager::setCurrentPlaylist, Audio463047_PlaylistManager::getCurrentPlaylist);
        expandSaveAndLoad(Audio463050_PlaylistManager.class, "Audio463050",
                Audio463050_PlaylistManager::setLoadedPlaylist, Audio463050_PlaylistManager::getLoadedPlaylist);
        expandSaveAndLoad(Audio463051_PlaylistManager.class, "Audio463051",
                Audio463051_PlaylistManager::setCurrentPlaylist, Audio463051_PlaylistManager::getCurrentPlaylist);
        expandSaveAndLoad(Audio463054_PlaylistManager.class, "Audio463054",
                Audio463054_PlaylistManager::setLoadedPlaylist, Audio463054_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void aFileSavedMoreThanADayAgoIsStale() throws Exception {
        Audio463050_PlaylistManager.setLoadedPlaylist(seed("Audio463050", true));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(manager(Audio463050_PlaylistManager.class),
                "Audio463050", intent(Audio463050_PlaylistManager.class, "Audio463050", "SAVE", "list.json")));
        context.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(manager(Audio463050_PlaylistManager.class),
                "Audio463050", intent(Audio463050_PlaylistManager.class, "Audio463050", "LOAD", "list.json")));
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager(Audio463051_PlaylistManager.class),
                "Audio463051", intent(Audio463051_PlaylistManager.class, "Audio463051", "LOAD", "none.json")));
        assertEquals("NOT_FOUND", storedStatus("Audio463051"));
    }

    @Test
    public void anEmptyFileNameIsALoadError() throws Exception {
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager(Audio463054_PlaylistManager.class),
                "Audio463054", intent(Audio463054_PlaylistManager.class, "Audio463054", "LOAD", "")));
        assertEquals("ERROR_LOADING", storedStatus("Audio463054"));
    }

    @Test
    public void aLoadAfterCancelIsCancelled() throws Exception {
        Audio463047_PlaylistManager.setCurrentPlaylist(seed("Audio463047", true));
        run(manager(Audio463047_PlaylistManager.class), "Audio463047",
                intent(Audio463047_PlaylistManager.class, "Audio463047", "SAVE", "list.json"));
        Audio463047_PlaylistManager manager = manager(Audio463047_PlaylistManager.class);
        manager.onStartCommand(intent(Audio463047_PlaylistManager.class, "Audio463047", "CANCEL", null), 0, 1);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(manager, "Audio463047",
                intent(Audio463047_PlaylistManager.class, "Audio463047", "LOAD", "list.json")));
        assertEquals("CANCELLED_LOADING", storedStatus("Audio463047"));
    }
}

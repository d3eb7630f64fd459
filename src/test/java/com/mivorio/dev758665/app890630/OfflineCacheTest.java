/*
 * Drives the offline cache of each audio screen through the remote row's context menu. It checks
 * the row's state text, the entries offered, the file in the app's audio_cache folder and
 * AudioCacheService's view of it. Each test starts a fresh DeviceServices before opening the
 * screen. services.run then handles the download, the cache updates and the player, except in the
 * cancel test, where the downloader runs on its own thread. stop followed by start shows what the
 * cache remembers in a new process.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline cache on each audio screen, used as a user would: the remote track's context menu
 * drives AudioCacheService, whose helper services run as Android would run them. The track's URL
 * is fixed at 127.0.0.1:8080, so stubs/server is served there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OfflineCacheTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.AUDIO;
    }

    /** The remote track's row. */
    private static final int REMOTE = 2;

    private final Class<? extends Activity> screenClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceServices.Server server;
    private DeviceServices services;
    private AudioService player;
    private ActivityController<? extends Activity> controller;
    private String url;
    private File cached;

    public OfflineCacheTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // The server comes up before any screen can ask for the track.
        server = new DeviceServices.Server(8080);
        Screens.registerTracks(screenClass, 1000);
        url = context.getString(R.string.audio_remote_track_url);
        // The path the cache uses for the track's URL; the tests check for the file there.
        cached = new File(new AudioCacheMap(null).createPath(url));
        // Robolectric's media player shadow opens only sources it has info for, so the cached file
        // is given a 1000 ms length to let it play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
    }

    @After
    public void tearDown() throws Exception {
        // Ending the process in try and the server in finally frees port 8080 for the next test
        // even when stopping fails.
        try {
            if (services != null)
                stop();
        } finally {
            if (server != null)
                server.stop();
        }
    }

    /** Starts the app in a new process: the services the screen binds, then the screen. */
    private void start() throws Exception {
        services = new DeviceServices();
        player = services.get(AudioService.class);
        controller = Screens.open(screenClass);
        services.run();
    }

    /** Closes the screen and ends the process. */
    private void stop() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        // Runs the intents the closing screen started before the process ends.
        services.run();
        services.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state the track's row shows. */
    private String state() {
        return ((TextView) Screens.row(controller.get(), REMOTE).findViewById(R.id.row_state)).getText().toString();
    }

    /** Long-presses the track's row: its context menu. */
    private Menu contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // createContextMenu on the row builds the menu its long press would show.
        Screens.row(controller.get(), REMOTE).createContextMenu(menu);
        return menu;
    }

    private List<String> offered() {
        List<String> titles = new ArrayList<>();
        Menu menu = contextMenu();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Chooses the entry of the track's context menu titled by title. */
    private void choose(int title) {
        Menu menu = contextMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title, as a user picks them.
            if (item.getTitle().toString().equals(context.getString(title))) {
                controller.get().onContextItemSelected(item);
                idle();
                return;
            }
        }
        // Lists the offered titles so a failure shows what the menu had.
        throw new AssertionError(context.getString(title) + " not offered in " + offered());
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void downloadShowsOnTheRowLandsInTheCacheAndIsKnownAfterTheAppStartsAgain() throws Exception {
        // Before any download, delete is not offered; download leaves the row queued until the
        // services run.
        assertFalse(offered().contains(text(R.string.audio_context_menu_delete_cached)));
        choose(R.string.audio_context_menu_download);
        assertEquals(text(R.string.audio_cache_queued), state());
        services.run();

        // After the run the file is in files/audio_cache, audio_cache.dat is written, and the menu
        // swaps download for play from cache and delete.
        assertEquals(text(R.string.audio_cache_downloaded), state());
        assertTrue(cached.isFile());
        assertEquals(new File(context.getFilesDir(), "audio_cache"), cached.getParentFile());
        assertTrue(context.getFileStreamPath("audio_cache.dat").isFile());
        assertTrue(offered().containsAll(Arrays.asList(text(R.string.audio_context_menu_play_cache),
                text(R.string.audio_context_menu_delete_cached))));
        assertFalse(offered().contains(text(R.string.audio_context_menu_download)));

        stop();
        // The new process starts with the cache map cleared, so the downloaded state must be
        // rebuilt from what was saved; waitFor polls until the row shows it.
        start();
        Screens.waitFor(() -> text(R.string.audio_cache_downloaded).equals(state()));
        assertTrue(services.get(AudioCacheService.class).isInCache(url));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // One entry downloads and then plays: the player holds the track's URL as its item but
        // does not stream it.
        choose(R.string.audio_context_menu_download_and_play);
        services.run();

        assertTrue(cached.isFile());
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // A closed gate holds the download at the server, so it stays in progress while the test
        // cancels it.
        server.gate = new CountDownLatch(1);
        choose(R.string.audio_context_menu_download);
        // The download waits at the server, so the downloader works on its own thread, as on a device
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // Taking the downloader's intent off the queue keeps services.run from handling it on the
        // test thread, where it would block at the gate; the row must first say downloading.
        Screens.waitFor(() -> text(R.string.audio_cache_downloading).equals(state()));

        choose(R.string.audio_context_menu_cancel_download);
        // The cancel intent goes to the same downloader as start id 2; opening the gate lets the
        // held request end, and stopSelf with id 2 shows both intents are done.
        downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        server.gate.countDown();
        Screens.waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        // The run handles what the downloader and the cache started; the row says cancelled and
        // the folder is empty, so no partial file stays.
        services.run();

        assertEquals(text(R.string.audio_cache_cancelled), state());
        assertFalse(services.get(AudioCacheService.class).isInCache(url));
        assertEquals(0, cached.getParentFile().list().length);
    }

    @Test
    public void playFromTheCachePlaysTheLocalFile() throws Exception {
        choose(R.string.audio_context_menu_download);
        services.run();
        // Play from cache is chosen once the download is in; the player plays the local file under
        // the track's URL.
        choose(R.string.audio_context_menu_play_cache);
        services.run();

        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void deleteRemovesTheCachedCopyAndTheStateReturns() throws Exception {
        choose(R.string.audio_context_menu_download);
        services.run();
        choose(R.string.audio_context_menu_delete_cached);
        services.run();
        // The file goes in the background; the cache hears of it after
        Screens.waitFor(() -> "".equals(state()));

        assertFalse(cached.exists());
        assertFalse(services.get(AudioCacheService.class).isInCache(url));
        // Download is offered again once the copy is gone.
        assertTrue(offered().contains(text(R.string.audio_context_menu_download)));
    }

    @Test
    public void aUrlTheServerDoesNotHaveEndsInTheErrorStateWithoutAFile() throws Exception {
        // The server answers 404 for the track's path, so the download ends in the error state and
        // leaves no file.
        server.missing.add(Uri.parse(url).getPath());
        choose(R.string.audio_context_menu_download);
        services.run();

        assertEquals(text(R.string.audio_cache_error), state());
        assertFalse(cached.exists());
    }
}

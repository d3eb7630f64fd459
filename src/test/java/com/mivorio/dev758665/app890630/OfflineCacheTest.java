package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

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
        return Arrays.asList(new Object[][] {
                {Audio463047.class},
                {Audio463050.class},
                {Audio463051.class},
                {Audio463054.class},
        });
    }

    private static final String CACHE_FILE = "audio_cache.dat";

    private final Class<? extends Activity> screenClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile boolean serving = true;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private DeviceServices services;
    private AudioService player;
    private ActivityController<? extends Activity> controller;
    private int index;
    private String url;
    private File cached;

    public OfflineCacheTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // Other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(100)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        server.createContext("/", exchange -> {
            try {
                gate.await();
                File file = new File("stubs/server", exchange.getRequestURI().getPath());
                if (serving && file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.start();

        // The screen's remote track, and where the cache keeps it
        String screen = screenClass.getSimpleName();
        AudioServiceTest.registerTracks(context, screen, 1000);
        index = Arrays.asList(array(screen + "_track_types")).indexOf("remote");
        url = array(screen + "_track_files")[index];
        cached = new File(new AudioCacheMap(null).createPath(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        newProcess();
        start();
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        try {
            stop();
            newProcess();
        } finally {
            server.stop(0);
        }
    }

    private String[] array(String name) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(name, "array", context.getPackageName()));
    }

    /** Nothing in memory: no playlist in the screen's manager, no cache map, no intent waiting for a service. */
    private void newProcess() throws Exception {
        for (Field field : Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        AudioCacheService.putCache(CACHE_FILE, null);
        shadowOf(context).clearStartedServices();
    }

    /** Starts the services the screen binds, then the screen. */
    private void start() throws Exception {
        services = new DeviceServices();
        player = services.get(AudioService.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        services.run();
    }

    /** Closes the screen and ends the services. */
    private void stop() throws Exception {
        controller.pause().stop().destroy();
        services.run();
        services.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View row() {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /** The state the track's row shows. */
    private String state() {
        return ((TextView) row().findViewById(R.id.row_state)).getText().toString();
    }

    /** Long-presses the track's row: its context menu. */
    private Menu contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row().createContextMenu(menu);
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
            if (item.getTitle().toString().equals(context.getString(title))) {
                controller.get().onContextItemSelected(item);
                idle();
                return;
            }
        }
        throw new AssertionError(context.getString(title) + " not offered in " + offered());
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void downloadShowsOnTheRowLandsInTheCacheAndIsKnownAfterTheAppStartsAgain() throws Exception {
        assertFalse(offered().contains(text(R.string.audio_context_menu_delete_cached)));
        choose(R.string.audio_context_menu_download);
        assertEquals(text(R.string.audio_cache_queued), state());
        services.run();

        assertEquals(text(R.string.audio_cache_downloaded), state());
        assertTrue(cached.isFile());
        assertEquals(new File(context.getFilesDir(), "audio_cache"), cached.getParentFile());
        assertTrue(context.getFileStreamPath(CACHE_FILE).isFile());
        assertTrue(offered().containsAll(Arrays.asList(text(R.string.audio_context_menu_play_cache),
                text(R.string.audio_context_menu_delete_cached))));
        assertFalse(offered().contains(text(R.string.audio_context_menu_download)));

        stop();
        newProcess();
        start();
        waitFor(() -> text(R.string.audio_cache_downloaded).equals(state()));
        assertTrue(services.get(AudioCacheService.class).isInCache(url));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        choose(R.string.audio_context_menu_download_and_play);
        services.run();

        assertTrue(cached.isFile());
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        gate = new CountDownLatch(1);
        choose(R.string.audio_context_menu_download);
        // The download waits at the server, so the downloader works on its own thread, as on a device
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> text(R.string.audio_cache_downloading).equals(state()));

        choose(R.string.audio_context_menu_cancel_download);
        downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        gate.countDown();
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        services.run();

        assertEquals(text(R.string.audio_cache_cancelled), state());
        assertFalse(services.get(AudioCacheService.class).isInCache(url));
        assertEquals(0, cached.getParentFile().list().length);
    }

    @Test
    public void playFromTheCachePlaysTheLocalFile() throws Exception {
        choose(R.string.audio_context_menu_download);
        services.run();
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
        waitFor(() -> "".equals(state()));

        assertFalse(cached.exists());
        assertFalse(services.get(AudioCacheService.class).isInCache(url));
        assertTrue(offered().contains(text(R.string.audio_context_menu_download)));
    }

    @Test
    public void aUrlTheServerDoesNotHaveEndsInTheErrorStateWithoutAFile() throws Exception {
        serving = false;
        choose(R.string.audio_context_menu_download);
        services.run();

        assertEquals(text(R.string.audio_cache_error), state());
        assertFalse(cached.exists());
    }
}

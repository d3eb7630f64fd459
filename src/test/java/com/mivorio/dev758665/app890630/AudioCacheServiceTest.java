package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService as the audio screens do (bound, cache file "audio_cache.dat") and runs
 * the helper services it starts as the system would. Tracks come from stubs/server over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final File SERVER_ROOT = new File("stubs/server");

    private HttpServer server;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
                File file = new File(SERVER_ROOT, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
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
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/cache/";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_SAVED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // A fresh process holds no cache maps in memory
        AudioCacheService.putCache(CACHE_FILE, null);
        cache = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive the test: clear what it left there
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.putCache(CACHE_FILE, null);
        server.stop(0);
    }

    @Test
    public void downloadedTrackLandsInTheCacheDirectoryAndIsStillKnownAfterALoad() throws Exception {
        String url = base + "track1.mp3";
        assertTrue(cache.startDownload(url));
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).status);
        File file = new File(cache.getCachePath(url));
        assertEquals(AudioCacheService.getCache(CACHE_FILE).getDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File(SERVER_ROOT, "cache/track1.mp3").toPath()),
                Files.readAllBytes(file.toPath()));

        // The last download finished: the map is saved
        runNext(AudioCacheSaver.class);
        assertNotNull(last(AudioCacheService.BROADCAST_SAVED));

        // The app starts again: a screen binds and the map is loaded from its file
        controller.destroy();
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService again = bind();
        assertTrue(again.isInCache(url));
        assertEquals(file.getPath(), again.getCachePath(url));
        // The screens look the file up by the item's file name
        assertEquals(file.getPath(), again.getCachePath(again.getCacheItem(url).fileName));
    }

    @Test
    public void cancelStopsADownloadInProgressAndLeavesNoFile() {
        String url = base + "track1.mp3";
        gate = new CountDownLatch(1);
        cache.startDownload(url);
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, 1);
        waitFor(() -> cache.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        gate.countDown();
        awaitStopped(downloader, 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cache.isInCache(url));
        assertEquals(0, new File(AudioCacheService.getCache(CACHE_FILE).getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFileAndReturnsTheTrackToReady() {
        String url = base + "track1.mp3";
        cache.startDownload(url);
        runNext(FileDownloader.class);
        File file = new File(cache.getCachePath(url));
        assertTrue(file.exists());

        assertTrue(cache.deleteCached(url));
        waitFor(() -> last(AudioCacheService.BROADCAST_DELETED) != null);

        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void urlTheServerDoesNotHaveEndsInErrorWithoutAFile() {
        String url = base + "missing.mp3";
        cache.startDownload(url);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url)).exists());
        Intent error = last(AudioCacheService.BROADCAST_ERROR);
        assertEquals(url, error.getStringExtra("com.mivorio.dev758665.app890630.extra.FILE"));
        assertTrue(error.getStringExtra("com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void htmlPageIsRefusedAsATrack() {
        String url = base + "page.html";
        cache.startDownload(url);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void nothingIsDownloadedWhileCachingIsNotAllowed() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CacheSettings.KEY_CACHING_ALLOWED, false).commit();

        assertFalse(cache.startDownload(base + "track1.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Binds the service as a screen does, which then selects the shared cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get().onBind(intent)).serviceReference.get();
        service.setCurrentFile(CACHE_FILE);
        runNext(AudioCacheLoader.class);
        broadcasts.clear();
        return service;
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, int startId) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, startId);
    }

    private void runNext(Class<? extends Service> type) {
        awaitStopped(start(type, 1), 1);
    }

    /** Waits until the service has handled the start, then delivers its local broadcasts. */
    private void awaitStopped(ServiceController<? extends Service> service, int startId) {
        waitFor(() -> shadowOf(service.get()).getStopSelfId() == startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }
}

/*
 * Robolectric tests of AudioCacheService's refusals and late endings. DeviceServices runs the
 * service and the helper services it starts; each test queues work, then calls run to carry it
 * out, and a local DeviceServices.Server serves stub files and logs the paths requested. setUp
 * selects the cache file audio_cache.dat, and tearDown destroys the services and stops the server.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService's refusals, driven as the audio screens drive it (OfflineCacheTest has the
 * rest), with its helper services run as Android would run them and stubs/server served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Its url builds addresses on it; requested logs each path fetched, and missing lists paths it
     * should fail.
     */
    private DeviceServices.Server server;
    private DeviceServices services;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new DeviceServices.Server(0);
        services = new DeviceServices();
        // The instance DeviceServices runs, so the test calls it directly, as a bound screen
        // would.
        cache = services.get(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        services.run();
    }

    @After
    public void tearDown() {
        // The null checks keep tearDown from throwing when setUp failed partway.
        if (services != null)
            services.destroy();
        if (server != null)
            server.stop();
    }

    @Test
    public void htmlPageIsRefusedAsATrack() throws Exception {
        String url = server.url("/cache/page.html");
        // The request is accepted at first; the refusal only shows once the download has run.
        assertTrue(cache.startDownload(url));
        services.run();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).status);
        // The refused page must not be left in the cache.
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void nothingIsDownloadedWhileCachingIsNotAllowed() throws Exception {
        // commit writes at once, so the setting holds before startDownload reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CacheSettings.KEY_CACHING_ALLOWED, false).commit();

        assertFalse(cache.startDownload(server.url("/audio/remote_tone.wav")));
        services.run();
        // An empty log shows that no request reached the server.
        assertTrue(server.requested.isEmpty());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aTrackAlreadyInTheCacheIsNotFetchedAgainNorNotified() throws Exception {
        String url = server.url("/audio/remote_tone.wav");
        cache.startDownload(url);
        services.run();
        // Clears the log of the first download, so the checks below see only the second call.
        server.requested.clear();

        // A cached track still counts as accepted, but it is neither fetched nor shown in a
        // notification.
        assertTrue(cache.startDownload(url));
        services.run();
        assertTrue(server.requested.isEmpty());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /** Downloads started before a switch to a cache without them still end, failed or not. */
    @Test
    public void downloadsThatEndAfterACacheSwitchEndTheNotification() throws Exception {
        // This path fails, so one download succeeds and one fails.
        server.missing.add("/cache/none.wav");
        cache.startDownload(server.url("/audio/remote_tone.wav"));
        cache.startDownload(server.url("/cache/none.wav"));
        // The switch happens before either download runs, so both end under a cache file that
        // doesn't hold them.
        cache.setCurrentFile("other_cache.dat");
        services.run();

        // Whether it failed or not, each ending must leave no foreground notification behind.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aTrackDownloadedBeforeAnyCacheFileIsSetIsKeptInIt() throws Exception {
        // Replaces the setUp services with ones that never had a cache file set.
        services.destroy();
        services = new DeviceServices();
        cache = services.get(AudioCacheService.class);
        String url = server.url("/audio/remote_tone.wav");
        cache.startDownload(url);
        services.run();

        // Setting the file only after the download has ended must still keep the track in it.
        cache.setCurrentFile("audio_cache.dat");
        services.run();
        assertTrue(cache.isInCache(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillClearsTheTrack() throws Exception {
        String url = server.url("/audio/remote_tone.wav");
        cache.startDownload(url);
        services.run();
        File file = new File(cache.getCachePath(url));
        // The static map for the file, which stays reachable after the services are destroyed.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");

        assertTrue(cache.deleteCached(url));
        // Destroying the service right after the delete is queued tests that the delete still
        // finishes.
        services.destroy();
        // The map is polled until it drops the track, since the delete ends after the service
        // stops.
        Screens.waitFor(() -> !map.isCached(url));
        assertFalse(file.exists());
    }
}

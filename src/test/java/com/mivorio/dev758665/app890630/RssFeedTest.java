package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/** The feed screen, its pager, FeedProvider and RssService, with stubs/server/rss/ served locally. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        final File root = new File("stubs/server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/rss/";
        setFeed("feed.xml", RSSActivityBase.LinkOpenMode.DETAIL_ACTIVITY);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void setFeed(String file, int linkOpenMode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("rss97870_feed_url", base + file).putInt("rss97870_link_open_mode", linkOpenMode).commit();
    }

    /** Runs the service the screen started, as the system would. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no fetch started", intent);
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.call());
    }

    private static RecyclerView list(Rss97870 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the feed screen and runs the fetch it starts until its items are listed. */
    private Rss97870 openFetched() throws Exception {
        Rss97870 activity = Robolectric.buildActivity(Rss97870.class).setup().get();
        runStartedService();
        await(() -> list(activity).getChildCount() == 3);
        return activity;
    }

    @Test
    public void openingTheFeedFetchesItAndListsItsItems() throws Exception {
        Rss97870 activity = openFetched();

        assertEquals("New playlist format", text(list(activity).getChildAt(0), R.id.title));
        assertEquals("Welcome", text(list(activity).getChildAt(2), R.id.title));
        assertEquals(View.GONE, activity.findViewById(R.id.feed_progress).getVisibility());
    }
}

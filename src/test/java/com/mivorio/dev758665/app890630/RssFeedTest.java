package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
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

    @Test
    public void aSecondOpenWithinFiveMinutesDoesNotFetchAgain() throws Exception {
        openFetched();
        Rss97870 second = Robolectric.buildActivity(Rss97870.class).setup().get();

        assertNull(shadowOf(app).getNextStartedService());
        await(() -> list(second).getChildCount() == 3);
    }

    @Test
    public void refreshFetchesAtOnceAndShowsTheSpinnerWhileItRuns() throws Exception {
        Rss97870 activity = openFetched();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();

        runStartedService();
        shadowOf(Looper.getMainLooper()).runOneTask(); // FEED_STARTING
        assertNotNull(activity.findViewById(R.id.refresh_progress));
        shadowOf(Looper.getMainLooper()).idle(); // FEED_PROCESSED
        assertNull(activity.findViewById(R.id.refresh_progress));
    }

    @Test
    public void aFeedTheServerDoesNotHaveEndsTheRefreshWithoutItemsOrSpinner() throws Exception {
        setFeed("missing.xml", RSSActivityBase.LinkOpenMode.DETAIL_ACTIVITY);
        Rss97870 activity = Robolectric.buildActivity(Rss97870.class).setup().get();
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.feed_progress).getVisibility());
        assertNull(activity.findViewById(R.id.refresh_progress));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull("refresh still blocked", shadowOf(app).getNextStartedService());
    }

    /** The pager's current page. */
    private static View page(RSSClassicContentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private RSSClassicContentActivity openItem(Rss97870 activity, int position) throws Exception {
        list(activity).getChildAt(position).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        await(() -> page(pager) != null);
        return pager;
    }

    @Test
    public void tappingAnItemOpensThePagerAtItAndPagingMovesBetweenItems() throws Exception {
        RSSClassicContentActivity pager = openItem(openFetched(), 1);
        View page = page(pager);

        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("Offline cache", text(page, R.id.title));
        assertEquals(DateUtils.formatRelativeDate(DateUtils.parseDate("Tue, 02 Jan 2024 10:00:00 GMT"), new Date()),
                text(page, R.id.date));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Tracks can be kept for listening offline."));

        pager.pager.setCurrentItem(2);
        await(() -> text(page(pager), R.id.title).equals("Welcome"));
    }

    @Test
    public void shareFromTheListAndFromThePagerSendsTheItemsText() throws Exception {
        Rss97870 activity = openFetched();
        String text = "Offline cache: http://127.0.0.1:8080/rss/items/2.html";

        list(activity).getChildAt(1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity pager = openItem(activity, 1);
        shadowOf(pager).clickMenuItem(R.id.share);
        Intent send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inTheExternalBrowserModeTheLinkGoesToABrowser() throws Exception {
        setFeed("feed.xml", RSSActivityBase.LinkOpenMode.EXTERNAL_BROWSER);
        Rss97870 activity = openFetched();

        list(activity).getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8080/rss/items/3.html", view.getDataString());
    }

    @Test
    public void anAtomFeedIsReadWithItsTitleItemsAndDates() throws Exception {
        setFeed("atom.xml", RSSActivityBase.LinkOpenMode.DETAIL_ACTIVITY);
        Robolectric.buildActivity(Rss97870.class).setup();
        runStartedService();

        Cursor channel = app.getContentResolver().query(FeedContract.ChannelsContract.CONTENT_URI, null, null, null, null);
        channel.moveToFirst();
        assertEquals("Mivorio Atom", channel.getString(channel.getColumnIndexOrThrow("title")));
        Cursor items = app.getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI,
                new String[] { "title", "link", "pubdate", "summary", "content" }, null, null, null);
        items.moveToFirst();
        assertEquals("Atom second|http://127.0.0.1:8080/rss/atom/2.html|2024-01-02 10:00:00|Second summary|<p>Second content</p>",
                items.getString(0) + "|" + items.getString(1) + "|" + items.getString(2) + "|" + items.getString(3) + "|" + items.getString(4));
        items.moveToNext();
        assertEquals("Atom first|2024-01-01 08:00:00", items.getString(0) + "|" + items.getString(2));
        items.close();
        channel.close();
    }
}

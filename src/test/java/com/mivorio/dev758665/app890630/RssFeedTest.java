/*
 * Exercises the feed screen Rss97870 end to end: RssService fetches the feed from a local server,
 * the screen lists its items, taps open RSSClassicContentActivity as a pager, and items can be
 * shared or sent to a browser. Each test builds a new Server and DeviceServices and stops both
 * afterwards. fetched() runs the started services, then idles the main looper until the three
 * items are bound. The spinner test instead drives the service and the looper by hand to see the
 * state between broadcasts, and the Atom test reads the stored channel and items through the
 * content resolver using FeedContract's URIs.
 */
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/**
 * The feed screen, its pager, FeedProvider and RssService, with stubs/server/rss/ served on
 * 127.0.0.1:8080, the port of the feed URL resource.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /** The feed screen of an Atom feed, as a screen of another feed sets its URL. */
    public static class AtomFeed extends Rss97870 {
        @Override
        protected String getFeedUrl() {
            // Points the same screen and service at atom.xml, so the Atom parsing path is used.
            return "http://127.0.0.1:8080/rss/atom.xml";
        }
    }

    /** The feed screen with its links opened in the browser, as its resource may set it. */
    public static class BrowserFeed extends Rss97870 {
        @Override
        protected int getLinkOpenMode() {
            // With this mode, tapping an item fires ACTION_VIEW for its link instead of opening
            // the pager.
            return RSSActivityBase.LinkOpenMode.EXTERNAL_BROWSER;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceServices.Server server;
    private DeviceServices services;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so paths added to server.missing in one test never reach another.
        server = new DeviceServices.Server(8080);
        services = new DeviceServices();
    }

    @After
    public void tearDown() {
        if (services != null)
            services.destroy();
        if (server != null)
            server.stop();
    }

    private static RecyclerView list(Rss97870 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the fetch the feed screen started until its items are listed. */
    private <T extends Rss97870> T fetched(ActivityController<T> screen) throws Exception {
        // The fetch service runs first; the list fills on the main thread afterwards, hence
        // waitFor, which idles the looper between checks.
        services.run();
        // Three bound children means the whole served feed is listed; this check depends on the
        // feed holding exactly three items.
        Screens.waitFor(() -> list(screen.get()).getChildCount() == 3);
        return screen.get();
    }

    @Test
    public void openingTheFeedFetchesItAndListsItsItems() throws Exception {
        Rss97870 activity = fetched(Screens.open(Rss97870.class));

        assertEquals("New playlist format", text(list(activity).getChildAt(0), R.id.title));
        assertEquals("Welcome", text(list(activity).getChildAt(2), R.id.title));
        // Once items are listed, the first-load progress view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.feed_progress).getVisibility());
    }

    @Test
    public void aSecondOpenWithinFiveMinutesDoesNotFetchAgain() throws Exception {
        fetched(Screens.open(Rss97870.class));
        // The second open follows at once, well within five minutes, so started holds only the
        // first fetch's intent.
        fetched(Screens.open(Rss97870.class));
        assertEquals(1, services.started.size());
    }

    @Test
    public void refreshFetchesAtOnceAndShowsTheSpinnerWhileItRuns() throws Exception {
        Rss97870 activity = fetched(Screens.open(Rss97870.class));
        // The refresh item starts RssService again; idling delivers the click's main-thread work
        // but leaves the service intent unhandled.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();

        // Run by hand: the spinner shows between the service's two broadcasts
        services.get(RssService.class).onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).runOneTask(); // FEED_STARTING
        // refresh_progress is looked up by id and exists only while the fetch runs, so non-null
        // here means the spinner is showing.
        assertNotNull(activity.findViewById(R.id.refresh_progress));
        shadowOf(Looper.getMainLooper()).idle(); // FEED_PROCESSED
        assertNull(activity.findViewById(R.id.refresh_progress));
    }

    @Test
    public void aFeedTheServerDoesNotHaveEndsTheRefreshWithoutItemsOrSpinner() throws Exception {
        // The server answers this path as missing, so the fetch ends with nothing to store.
        server.missing.add("/rss/feed.xml");
        Rss97870 activity = Screens.open(Rss97870.class).get();
        services.run();

        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.feed_progress).getVisibility());
        // After the failed fetch, both the first-load progress and the refresh spinner are
        // cleared.
        assertNull(activity.findViewById(R.id.refresh_progress));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        services.run();
        // Two starts, the open's and the refresh's, show that a failed fetch leaves refresh
        // usable.
        assertEquals("refresh still blocked", 2, services.started.size());
    }

    /** The pager's current page. */
    private static View page(RSSClassicContentActivity activity) {
        // The current page is the fragment whose user-visible hint is set, as ViewPager sets it on
        // its primary item; null until the pager has added a page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private RSSClassicContentActivity openItem(Rss97870 activity, int position) throws Exception {
        list(activity).getChildAt(position).performClick();
        // The tap does not launch the pager: Robolectric records the intent, which is then built
        // and set up by hand with the same extras.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        // Pages are added after setup, so this waits until one is visible.
        Screens.waitFor(() -> page(pager) != null);
        return pager;
    }

    @Test
    public void tappingAnItemOpensThePagerAtItAndPagingMovesBetweenItems() throws Exception {
        RSSClassicContentActivity pager = openItem(fetched(Screens.open(Rss97870.class)), 1);
        View page = page(pager);

        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("Offline cache", text(page, R.id.title));
        // Both sides format relative to now, so the assertion holds on whatever day the test runs.
        assertEquals(DateUtils.formatRelativeDate(DateUtils.parseDate("Tue, 02 Jan 2024 10:00:00 GMT"), new Date()),
                text(page, R.id.date));
        // The item body reaches the WebView through loadDataWithBaseURL, so the text is checked in
        // the data the shadow recorded.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Tracks can be kept for listening offline."));

        pager.pager.setCurrentItem(2);
        // The page view changes after the move, so page(pager) is looked up again on each poll
        // until item 2's title shows.
        Screens.waitFor(() -> text(page(pager), R.id.title).equals("Welcome"));
    }

    @Test
    public void shareFromTheListAndFromThePagerSendsTheItemsText() throws Exception {
        Rss97870 activity = fetched(Screens.open(Rss97870.class));
        // Shared text is "<title>: <link>", the same from the list row and from the pager.
        String text = "Offline cache: http://127.0.0.1:8080/rss/items/2.html";

        list(activity).getChildAt(1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The row's share button starts a chooser whose EXTRA_INTENT holds the send intent
        // carrying the text.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity pager = openItem(activity, 1);
        shadowOf(pager).clickMenuItem(R.id.share);
        // From the pager's menu the send intent is started directly, not wrapped in a chooser.
        Intent send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The pager started by itself, as the README's start does: no items and no up intent. */
    @Test
    public void thePagerStartedAloneShowsNoItemAndUpClosesIt() throws Exception {
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class,
                new Intent(app, RSSClassicContentActivity.class)).setup().get();
        // The pager's cursor loads in the background; waiting for it means the menu is built after
        // the adapter has data.
        Screens.waitFor(() -> pager.adapter.getCursor() != null);
        // Rebuilds the options menu and idles so the rebuilt menu is in place before home is
        // clicked.
        pager.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(pager).clickMenuItem(android.R.id.home);
        // With no up intent, home starts nothing and only finishes the pager.
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void inTheExternalBrowserModeTheLinkGoesToABrowser() throws Exception {
        // BrowserFeed is a test subclass, so it is built directly rather than reached from the
        // home list.
        Rss97870 activity = fetched(Robolectric.buildActivity(BrowserFeed.class).setup());

        list(activity).getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8080/rss/items/3.html", view.getDataString());
    }

    @Test
    public void anAtomFeedIsReadWithItsTitleItemsAndDates() throws Exception {
        // Only setup and the service run are needed; the results are read from the provider, not
        // from the screen.
        Robolectric.buildActivity(AtomFeed.class).setup();
        services.run();

        Cursor channel = app.getContentResolver().query(FeedContract.ChannelsContract.CONTENT_URI, null, null, null, null);
        channel.moveToFirst();
        assertEquals("Mivorio Atom", channel.getString(channel.getColumnIndexOrThrow("title")));
        Cursor items = app.getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI,
                new String[] { "title", "link", "pubdate", "summary", "content" }, null, null, null);
        items.moveToFirst();
        // The pubdate is stored as "yyyy-MM-dd HH:mm:ss", summary and content are kept apart with
        // the content's markup intact, and the second entry comes back before the first.
        assertEquals("Atom second|http://127.0.0.1:8080/rss/atom/2.html|2024-01-02 10:00:00|Second summary|<p>Second content</p>",
                items.getString(0) + "|" + items.getString(1) + "|" + items.getString(2) + "|" + items.getString(3) + "|" + items.getString(4));
        items.moveToNext();
        assertEquals("Atom first|2024-01-01 08:00:00", items.getString(0) + "|" + items.getString(2));
        items.close();
        channel.close();
    }
}

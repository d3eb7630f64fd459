/*
 * Lists the items of one RSS channel and keeps them fresh. On create and resume, loadFeed inserts
 * a channel row for the feed URL, reads it back at the returned URI, and judges from its
 * last_update whether the data is stale. If it is, loadFeed registers a response receiver and
 * starts RssService, and a CursorLoader shows that channel's items. Broadcasts naming the same URL
 * turn the refresh spinner on the menu item on and off, and the finishing broadcast stamps
 * last_update and unregisters the receiver. Subclasses supply the URL, link mode, detail class and
 * progress hooks, and tapping or sharing an item builds an intent from its cursor row.
 */
package com.mivorio.dev758665.app890630;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
	implements LoaderManager.LoaderCallbacks,
	ItemListeners.ItemOpenListener, ItemListeners.ItemShareListener {

	/**
	 * Registered by loadFeed for the FEED_PROCESSED action while a fetch runs, and removed when
	 * that fetch reports its end or the activity pauses.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String url;
	        final boolean starting;

	        url = intent.getStringExtra("URL");
	        starting = intent.getBooleanExtra("STARTING", false);

	        // The URL is checked only for actions other than FEED_STARTING. A FEED_STARTING
	        // broadcast, or a matching one with STARTING true, falls through to onFeedStarting and
	        // shows the spinner.
	        if (!intent.getAction().equals("com.mivorio.dev758665.app890630.intent.action.FEED_STARTING")) {

	        	if (url == null || !url.equals(RSSActivityBase.feedUrl)) {
	        		return;
	        	}

	        	// STARTING false marks the end of a fetch. The spinner is cleared, this receiver
	        	// is removed so loadFeed may start another fetch, and last_update is set to now,
	        	// which restarts the five-minute window that loadFeed checks.
	        	if (!starting) {
	        		onFeedFinished();

	        		unregisterResponseReceiver();

	        		// Update channel
	        		final String now = DateUtils.getCurrentDateString();
	    			final ContentResolver cr = getContentResolver();

	    			final ContentValues values = new ContentValues();
	    			values.put("last_update", now);
	    			cr.update(FeedContract.ChannelsContract.CONTENT_URI, values,
	    					"_id=?", new String[] { "" + channelId });
	    			return;
	        	}
	        }

	        onFeedStarting();
	    }
	}

	/**
	 * Active from create or resume until pause, so any FEED_STARTING broadcast whose URL equals
	 * feedUrl turns on the spinner.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String url;

	        url = intent.getStringExtra("URL");

	        if (url != null && url.equals(RSSActivityBase.feedUrl)) {
	        	onFeedStarting();
	        }
	    }
	}

    /**
     * Values returned by getLinkOpenMode; onItemOpen acts on these three and does nothing for any
     * other value.
     */
    public static final class LinkOpenMode {

        public static final int DETAIL_ACTIVITY = 1;
        public static final int IN_APP_ACTIVITY = 2;
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] MODES = {DETAIL_ACTIVITY, IN_APP_ACTIVITY, EXTERNAL_BROWSER};

        /**
         * Returns a copy so callers cannot alter the shared MODES array.
         */
        public static int[] modes() {
          return MODES.clone();
        }

        protected LinkOpenMode() {
        }
    }

    protected abstract String getFeedUrl();
	protected abstract int getLinkOpenMode();
	protected abstract Class<?> getDetailActivityClass();
	protected abstract Intent getUpIntent();
	protected abstract boolean isMediaSupported();
	protected abstract void onFeedEnded();
	protected abstract void showFeedProgress();
	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();

	/**
	 * Non-null while a fetch started by loadFeed is running; loadFeed does nothing while it is
	 * set.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;

	private MenuItem refreshItem;
	/**
	 * Set when a fetch starts before the options menu exists; onCreateOptionsMenu then replays
	 * onFeedStarting once refreshItem is known.
	 */
	private boolean refreshPending;

	/**
	 * Stays -1 until loadFeed reads back the channel row. Both the service intent and the items
	 * loader use it, so loadFeed must run before initLoader.
	 */
	private long channelId = -1;
	int feedId = -1;

	/**
	 * Static, so it holds the URL from whichever subclass instance ran onCreate last, and both
	 * receivers match broadcasts against it.
	 */
	private static String feedUrl;

	private void registerStartReceiver() {
	    // Guards against double registration, since both onCreate and onResume call this.
	    if (startReceiver == null) {
		    final IntentFilter filter;
		    filter = new IntentFilter("com.mivorio.dev758665.app890630.intent.action.FEED_STARTING");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        startReceiver = new RSSStartReceiver();
	        registerReceiver(startReceiver, filter);
	    }
	}

	/**
	 * Negative positions are ignored. Both in-app modes start the detail activity and differ only
	 * in OPEN_LINK_IN_APP. The browser mode leaves intent null, so none of the extras below are
	 * set and no activity is launched from here.
	 */
	@Override
	public final void onItemOpen(final Cursor cursor, final int position) {

		if (position >= 0) {
			final String link;
			Intent intent;

			intent = null;

			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			switch (getLinkOpenMode()) {
				case LinkOpenMode.DETAIL_ACTIVITY:
					intent = new Intent(this, getDetailActivityClass());

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("OPEN_LINK_IN_APP", false);
					break;

				case LinkOpenMode.IN_APP_ACTIVITY:
					intent = new Intent(this, getDetailActivityClass());

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("OPEN_LINK_IN_APP", true);
					break;

				case LinkOpenMode.EXTERNAL_BROWSER:
					try {
						UrlLauncher.openInBrowser(this, link);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
			}

			if (intent != null) {

				// These are the extras RSSContentActivity reads in onCreate; POSITION and
				// CHANNELID let it load the same channel and open the tapped item.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedUtils.getFeedTitle(this, feedId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss97870);

				try {
					ActivityLauncher.start(this, intent);

				} catch (final ActivityNotFoundException ex) {
					// Do nothing
				}
			}
		}
	}

	@Override
	public final void onItemShare(final Cursor cursor, final int position) {

		if (position >= 0) {
	        final Intent intent;
			final String link;

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

			// Share text is the title, a colon and the link, or just the link when the title is
			// empty; for title Foo it reads "Foo: " followed by the link.
			intent.putExtra(Intent.EXTRA_TEXT, (!title.equals("") ? title + ": " : title) + link);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	/**
	 * Skipped when a fetch receiver is already registered or no feed URL is set. force comes from
	 * the refresh menu item and bypasses the age check. The calls from onCreate and onResume pass
	 * false and refresh only when last_update is missing or unparsable, or is more than five
	 * minutes old.
	 */
	public final void loadFeed(final boolean force) {

		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {

			final ContentResolver cr;
		    final ContentValues values;

		    boolean refresh;
		    String lastUpdate;
		    Uri uri;
		    String now;
		    Cursor cursor;

		    cr = getContentResolver();

			values = new ContentValues();

    		values.put("title", feedUrl);
			values.put("link", feedUrl);

			// The row read back from the returned URI supplies both channelId and last_update; if
			// the query yields no row, channelId is left as it was and no refresh starts.
			uri = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values);

			refresh = false;
			now = DateUtils.getCurrentDateString();

			// Get the last refresh from the channel record
			cursor = cr.query(uri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				channelId = ContentUris.parseId(uri);

				if (!force) {
					// Refresh unless a recent last update value is present
					lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

					if (lastUpdate == null || lastUpdate.equals("")) {
						// No last update entry, refresh is needed
						refresh = true;

					} else {
						final Date last;

						// Get the last refresh date and compare it with now
						last = DateUtils.parseDate(lastUpdate);

						if (last != null) {
							final Calendar calendar;
							Date compare;
							final Date nowDate;
							int comparison;

							// Check if the last update +5 mins is earlier than now
							calendar = Calendar.getInstance();
							// Example: a last update of 10:00 gives compare 10:05. A "now" of
							// 10:04 keeps the data; 10:06 refreshes. If either date is null,
							// comparison stays -1 and a refresh happens.
							calendar.setTime(last);
							calendar.add(Calendar.MINUTE, 5);

							compare = calendar.getTime();
							nowDate = DateUtils.parseDate(now);

							comparison = -1;
							if (compare != null && nowDate != null) {
								comparison = compare.compareTo(nowDate);
							}

							if (comparison < 0) {
								refresh = true;
							}
						} else {
							// Unparsable last update, refresh
							refresh = true;
						}
					}
				} else {

					// Forced refresh
					refresh = true;
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			if (refresh) {
				final IntentFilter filter;
		        final Intent intent;

				// A forced refresh skips the feed-specific progress; the menu spinner is driven by
				// the broadcasts instead.
				if (!force) {
					// Show feed specific progress
					showFeedProgress();
				}

			    filter = new IntentFilter("com.mivorio.dev758665.app890630.intent.action.FEED_PROCESSED");
			    filter.addCategory(Intent.CATEGORY_DEFAULT);
		        responseReceiver = new RSSResponseReceiver();
		        registerReceiver(responseReceiver, filter);

				// last_update is blanked before the service starts. If the fetch never reports
				// back, the next loadFeed finds it empty and refreshes again.
				values.clear();
				values.put("last_update", "");

				cr.update(FeedContract.ChannelsContract.CONTENT_URI, values,
						"_id=?", new String[] { "" + channelId });

				intent = new Intent(this, RssService.class);

				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

				startService(intent);

			} else {
				unregisterResponseReceiver();
			}
		}
	}

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
	        responseReceiver = null;
		}
	}

	protected final void onFeedStarting() {
		refreshPending = true;

		if (refreshItem != null) {

			refreshPending = false;

			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Clears the spinner, lets the subclass hide its own progress through onFeedEnded, and cancels
	 * any pending spinner. onPause also calls this, so it runs even when no fetch was active.
	 */
	protected final void onFeedFinished() {

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}

		onFeedEnded();

		refreshPending = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// feedUrl is set first because the receivers, loadFeed and the loader condition below all
		// read it.
		feedUrl = getFeedUrl();
		if (feedId == -1) {
			feedId = FeedUtils.getFeedId(this);
		}

		registerStartReceiver();
		loadFeed(false);

		if (feedUrl != null && !feedUrl.equals("")) {
			getSupportLoaderManager().initLoader(1, null, this);
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();
	}

	/**
	 * Selects the items of channelId as loadFeed left it; if the channel row was never read back,
	 * the value -1 is used as is.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {

		final String[] projection = { "_id", "title",
				"summary", "description", "content",
				"link", "media_link", "pubdate",
				"_data", "thumb" };

		final String[] selectionArgs;
		selectionArgs = new String[] { Long.toString(channelId) };
		return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection,
								"channel_id = ?", selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    refreshItem = menu.findItem(R.id.refresh);

	    if (refreshPending) {
	    	onFeedStarting();
	    }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {

		final Cursor cursor;

		cursor = (Cursor) data;

		// Only loader id 1, started in onCreate, feeds the list; other ids are ignored.
		switch (loader.getId()) {
		case 1:
			swapCursor(cursor);
			break;

		default:
			return;
		}
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		// A forced fetch, still ignored by loadFeed while a fetch receiver is registered.
		case R.id.refresh:
			loadFeed(true);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drops everything a fetch holds: both receivers, the spinner and the running RssService.
	 * onResume then re-registers the start receiver and calls loadFeed again, which refreshes if
	 * the five-minute window has passed or last_update was left blank.
	 */
	@Override
	protected void onPause() {
	    super.onPause();

	    if (startReceiver != null) {
		    unregisterReceiver(startReceiver);
		    startReceiver = null;
	    }

	    unregisterResponseReceiver();

	    onFeedFinished();

		stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();
		loadFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

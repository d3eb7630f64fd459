/*
 * Shows the items of one channel in a ViewPager, starting at the item tapped in the list. onCreate
 * reads the channel, position, title and flags from the launching intent, builds the pager and
 * adapter through subclass hooks, then starts a CursorLoader over the channel's items. When the
 * cursor arrives, the adapter takes it and the pager jumps to the saved position. The options menu
 * combines the subclass's menu with a Share item that sends the current page's title and link.
 */
package com.mivorio.dev758665.app890630;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity extends MivorioActivity implements
										LoaderManager.LoaderCallbacks,
										ViewPager.OnPageChangeListener {

	protected CursorPagerAdapter adapter;
	protected ViewPager pager;

	String title = "";
	boolean openLinkInApp = false;
	private boolean suppressAdmob;
	private boolean suppressAds;
	private Intent upIntent;

	int initialIndex = -1;

	/**
	 * Defaults apply when the launching intent has no extras; with extras, a missing POSITION
	 * becomes 0 and a missing CHANNELID becomes -1.
	 */
	private long channelId = 0;
	private int position = -1;

	/**
	 * When true, onCreateLoader narrows the items to those whose last_update is at or after the
	 * channel's stored refresh date.
	 */
	private boolean onlyShowFeedItems = false;

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	public final void onPageScrolled(final int page, final float offset, final int offsetPixels) {
	}

	@Override
	public final void onPageSelected(final int page) {
	}

	/**
	 * Picks the first non-empty value of content, description and summary, so an item with only a
	 * summary still shows text. For content null, description empty and summary S, the result is
	 * S; if all three are null, the result is the empty string, never null.
	 */
	protected static String contentOf(final Cursor cursor) {
		String content;

		content = cursor.getString(cursor.getColumnIndexOrThrow("content"));

		if (content == null || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}

		if (content == null || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
		}

		if (content == null) {
			content = "";
		}

		return content;
	}

	protected abstract int getOptionsMenuRes();

	@Override
	protected String getActivityTitleForAnalytics() {
		return title;
	}

	protected abstract CursorPagerAdapter createAdapter();
	protected abstract ViewPager createPager();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(final View v) {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras;

		extras = getIntent().getExtras();

		if (extras != null) {
			this.position = extras.getInt("POSITION", 0);
			this.channelId = extras.getLong("CHANNELID", -1);
			this.title = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			this.openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			this.suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			this.suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			this.upIntent = extras.getParcelable("UP_INTENT");
			this.onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		if (this.title == null) {
			this.title = "";
		}

		setToolbarTitle(this.title);

		// The pager and adapter are built before initLoader so onLoadFinished can hand the cursor
		// to them; an offscreen limit of 2 keeps two pages on each side of the current one alive.
		this.pager = createPager();

		this.pager.setOffscreenPageLimit(2);

	    this.adapter = createAdapter();

	    this.pager.setAdapter(this.adapter);
	    this.pager.setOnPageChangeListener(this);

		getSupportLoaderManager().initLoader(1, null, this);

		if (!this.suppressAds) {
			findViewById(R.id.contentAdLayout);
			int adPlacement = AdConstants.Placement.CONTENT;
			AdManager.loadAdsWithAdmobFlag(this.suppressAdmob);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {

		final String[] projection = { "_id", "title",
				"summary", "description", "content",
				"link", "media_link", "pubdate",
				"_data", "thumb" };

		String[] args;
		String selection;

		String channelId;
		channelId = Long.toString(this.channelId);

		args = new String[] { channelId };

		// Only show items added since the last refresh
		if (this.onlyShowFeedItems) {
			SharedPreferences sharedPref;
			String lastRefresh;

			lastRefresh = null;

			// Refresh dates are stored per channel with the channel id string as the key; if no
			// date is stored, the filter falls back to the channel alone.
			sharedPref = getSharedPreferences("com.mivorio.dev758665.app890630.RssRefreshDates", MODE_PRIVATE);

			if (sharedPref != null) {
				lastRefresh = sharedPref.getString(channelId, null);
			}

			if (lastRefresh != null) {
				selection = "channel_id = ?" + " AND last_update >= ?";
				args = new String[] { channelId, lastRefresh };
			} else {
				selection = "channel_id = ?";
			}
		} else {
			selection = "channel_id = ?";
		}

		return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, args, null);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	getMenuInflater().inflate(getOptionsMenuRes(), menu);

        final MenuItem item;

        // Add the standard "Share" item
        item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

        if (item != null) {
        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            	item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

    	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		if (!this.suppressAds) {
			findViewById(R.id.contentAdLayout);
			int adPlacement = AdConstants.Placement.CONTENT;
			AdManager.loadAdsWithAdmobFlag(this.suppressAdmob);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {

		final Cursor cursor;

		cursor = (Cursor) data;

		switch (loader.getId()) {
		case 1:
			if (this.adapter != null) {
				this.adapter.changeCursor(cursor);
			}

			if (this.pager != null) {
				// This runs on every cursor delivery, so a reload moves the pager back to the
				// launching position.
				this.pager.setCurrentItem(this.position, false);
			}

			break;

		default:
			return;
		}
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		this.adapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		Intent intent;
		String itemTitle;
		String link;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Without an up intent, home falls through to the superclass handling.
			if (this.upIntent != null) {

				ActivityLauncher.start(this, this.upIntent);

				return true;
			}
			break;

		case R.id.share:
			final Cursor cursor;

			int index;
			index = this.pager.getCurrentItem();

			intent = null;

			cursor = this.adapter.getCursor();

			// The cursor is moved to the pager's current page, so the shared item is the one on
			// screen; unlike the list activity's share, this intent starts directly without a
			// chooser.
			if (index >= 0 && cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(index);

		        itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, (!itemTitle.equals("") ? itemTitle + ": " : itemTitle) + link);
			}

			if (intent != null) {
				startActivity(intent);
			}

	        // Share is reported as handled even when no item was available to send.
	        return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

/*
 * Supplies the RSSActivityBase hooks for the app's feed screen: the feed URL and link-open mode
 * from resources, the detail screen and up target, the progress view's visibility, the analytics
 * labels and the parent screens. Media support is switched off. onCreateOptionsMenu inflates this
 * screen's menu before calling the base class, so the items exist when the base class sets up the
 * menu.
 */
package com.mivorio.dev758665.app890630;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The app's feed screen. Its feed URL and link-open mode are the resources "rss97870_feed_url" and
 * "rss97870_link_open_mode".
 */
public class Rss97870 extends RSSActivityBase {

	@Override
	protected String getFeedUrl() {
		return getString(R.string.rss97870_feed_url);
	}

	@Override
	protected int getLinkOpenMode() {
		// The mode is an integer resource whose values RSSActivityBase interprets.
		return getResources().getInteger(R.integer.rss97870_link_open_mode);
	}

	@Override
	protected Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected Intent getUpIntent() {
		return new Intent(this, HomeActivity.class);
	}

	@Override
	protected boolean isMediaSupported() {
		return false;
	}

	@Override
	protected void showFeedProgress() {
		// The progress view with id feed_progress must be in the rss97870 layout, or findViewById
		// returns null here.
		findViewById(R.id.feed_progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onFeedEnded() {
		// Hides the progress view by removing it from the layout, not just making it invisible.
		findViewById(R.id.feed_progress).setVisibility(View.GONE);
	}

	@Override
	protected String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected String getAnalyticsTitle() {
		// feedId is inherited from RSSActivityBase, so the title depends on the feed the base
		// class has set.
		return FeedUtils.getFeedTitle(this, feedId);
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are listed by class name in a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss97870);
	}

	/** The refresh item must exist before RSSActivityBase looks it up. */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflating first means the menu passed to the base class already contains this screen's
		// items.
		getMenuInflater().inflate(R.menu.rss97870_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}

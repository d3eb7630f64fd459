/*
 * Shows a feed's items one per page in a swipeable pager, each page a fragment built from the
 * current cursor row. The base activity loads the cursor and hands it to the adapter, and
 * createFragment turns a row into a title, link, body text and relative date. The options menu
 * offers refresh only when links open in the app and the current item has a link.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	public final class ClassicPagerAdapter extends CursorPagerAdapter {

		public ClassicPagerAdapter(final Context context, final FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(final Cursor cursor) {

			final String title;
			final String link;
			final String content;
			String date;
			final String pubdate;

			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			content = contentOf(cursor);

			// date stays empty when pubdate is missing or DateUtils cannot parse it; otherwise it
			// is formatted relative to the moment the page is built.
			date = "";
			pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));

			if (pubdate != null && !pubdate.equals("")) {
				final Date parsedDate;
				final Date now;

				parsedDate = DateUtils.parseDate(pubdate);
				now = new Date();

				if (parsedDate != null) {
					date = DateUtils.formatRelativeDate(parsedDate, now);
				}
			}

			// openLinkInApp is the flag read from the launching intent in
			// RSSContentActivity.onCreate.
			return RSSContentFragment.newInstance(title, link, content, date, openLinkInApp);
		}
	}

	@Override
	protected final CursorPagerAdapter createAdapter() {
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		// The layout set in setContentView must give R.id.pager the WebViewPager type, or this
		// cast fails.
		return (WebViewPager) findViewById(R.id.pager);
	}

	/**
	 * The refresh-capable menu is used only when links open in the app and the current item has a
	 * non-empty link. Before the cursor or pager exists, or with no item at the pager's position,
	 * link stays empty and the no-refresh menu is chosen.
	 */
	@Override
	protected final int getOptionsMenuRes() {

		Cursor cursor;
		String link;

		cursor = adapter.getCursor();
		link = "";

		if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}

		return openLinkInApp && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.rss_details_main);
	}
}

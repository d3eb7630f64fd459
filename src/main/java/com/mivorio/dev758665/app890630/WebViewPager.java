/*
 * ViewPager that lets web pages keep horizontal drags for as long as their content can still
 * scroll in that direction.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A ViewPager of web pages: a page that can still scroll sideways takes the swipe before the pager.
 */
public class WebViewPager extends ViewPager {

	public WebViewPager(final Context context) {
		super(context);
	}

	public WebViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
		if (v instanceof WebView) {
			// dx is the finger's movement, positive to the right, so the page must scroll the
			// other way: a swipe right needs the WebView to scroll left. A WebView answers for
			// itself, and its children are never searched.
			return v.canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}

/*
 * Maps a screen to its place in the home screen's arrays and back to a title. getFeedId finds the
 * context's class in home_screen_classes, and getFeedTitle uses that place to index
 * home_screen_titles, so both arrays must keep the same order.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;

/**
 * A feed screen's id is its place in the home screen's list, and its title that list's title.
 */
public final class FeedUtils {

	private FeedUtils() {
	}

	/** The place of the feed screen in home_screen_classes, or -1. */
	public static int getFeedId(final Context context) {
		final String[] classes = context.getResources().getStringArray(R.array.home_screen_classes);

		for (int i = 0; i < classes.length; i++) {
			// Matches the context's runtime class, so the context must be the screen's activity
			// itself; an application context always gives -1.
			if (classes[i].equals(context.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}

	/** The home screen's title of the feed, or the app's name for an unknown id. */
	public static String getFeedTitle(final Context context, final int feedId) {
		final String[] titles = context.getResources().getStringArray(R.array.home_screen_titles);

		return feedId >= 0 && feedId < titles.length ? titles[feedId] : context.getString(R.string.app_name);
	}
}

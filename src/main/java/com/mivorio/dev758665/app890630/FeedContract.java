/*
 * Names the provider authority, the two tables and their content URIs. FeedProvider matches URIs
 * by these names and announces changes on these CONTENT_URIs. Items sort by pubdate as text, which
 * orders them by time because stored dates use the DateUtils form.
 */
package com.mivorio.dev758665.app890630;

import android.net.Uri;

/**
 * Contract of FeedProvider: the feed channels and their items.
 */
public final class FeedContract {

	public static final String AUTHORITY = "com.mivorio.dev758665.app890630.feed";

	private FeedContract() {
	}

	/**
	 * channels: _id, title, link (unique), last_update (DateUtils format, "" while a refresh runs).
	 */
	public static final class ChannelsContract {

		public static final String TABLE = "channels";
		/**
		 * Appending "/<_id>" addresses one channel row.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

		private ChannelsContract() {
		}
	}

	/**
	 * items: _id, channel_id, title, summary, description, content, link, media_link, pubdate,
	 * _data, thumb, last_update (the refresh that last saw the item in the feed).
	 */
	public static final class ItemsContract {

		public static final String TABLE = "items";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

		/** Newest first; _id keeps items of the same date in feed order. */
		public static final String DEFAULT_SORT_ORDER = "pubdate DESC, _id ASC";

		private ItemsContract() {
		}
	}
}

/*
 * Downloads one RSS 2.0 or Atom feed on the IntentService worker thread and stores it through the
 * feed content provider. onHandleIntent reads the extras, announces the start, then runs fetch
 * (the HTTP request), parse (the pull parser, filling a Feed of ContentValues rows) and save
 * (upsert the rows, optionally prune old ones, record the refresh date), in that order. The
 * stopped flag and the connection field are shared with onDestroy on the main thread. A stop
 * disconnects the socket so a blocked read fails, ends parsing at the next event, and suppresses
 * saving and the final broadcast.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one feed (RSS 2.0 or Atom) and writes its title and items into FeedProvider.
 * Started by RSSActivityBase.loadFeed with URL, CHANNEL_ID, MEDIA_SUPPORT and
 * REMOVE_ITEMS_NOT_IN_FEED; broadcasts FEED_STARTING and, when done or failed, FEED_PROCESSED
 * with STARTING false.
 */
public class RssService extends IntentService {

	public static final String ACTION_FEED_STARTING = "com.mivorio.dev758665.app890630.intent.action.FEED_STARTING";
	public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev758665.app890630.intent.action.FEED_PROCESSED";
	/**
	 * Name of the SharedPreferences file in which save stores, under the channel id as key, the
	 * date string of that channel's last saved refresh.
	 */
	public static final String REFRESH_DATES = "com.mivorio.dev758665.app890630.RssRefreshDates";

	private static final String TAG = "RssService";
	/**
	 * Compared with getNamespace, which holds the resolved URI because namespace processing is on
	 * in fetch, so any prefix a feed uses for these namespaces works.
	 */
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String CONTENT_MODULE = "http://purl.org/rss/1.0/modules/content/";
	private static final String MEDIA_RSS = "http://search.yahoo.com/mrss/";

	/**
	 * Set only by onDestroy on the main thread and read on the worker thread; volatile so the
	 * worker sees it without locking.
	 */
	private volatile boolean stopped;
	/**
	 * The request in progress, published so onDestroy can disconnect it from the main thread;
	 * cleared when each feed ends.
	 */
	private volatile HttpURLConnection connection;

	public RssService() {
		super("RssService");
	}

	/** stopService (RSSActivityBase.onPause) abandons the feed in progress. */
	@Override
	public void onDestroy() {
		// The flag is set before disconnecting so that the exception the disconnect provokes is
		// already treated as a stop, and no FEED_PROCESSED follows it.
		stopped = true;
		final HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String url = intent.getStringExtra("URL");
		// -1 when the extra is absent; save then updates and inserts rows under channel id -1.
		final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		final boolean removeItems = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

		// Sent before any network work with STARTING true, so listeners can show progress for this
		// URL.
		broadcast(ACTION_FEED_STARTING, url, true);

		try {
			final Feed feed = fetch(url, mediaSupport);

			// A stop during parse returns a partial Feed; this check keeps it from being written.
			if (!stopped) {
				save(feed, channelId, removeItems);
			}
		} catch (final IOException | XmlPullParserException | RuntimeException e) {
			// Any failure, such as a non-200 status, a timeout or malformed XML, is only logged;
			// the finally still reports the feed as processed unless the service was stopped.
			Log.w(TAG, "Feed " + url + " failed", e);
		} finally {
			// Cleared so a later onDestroy doesn't disconnect a request that has already ended.
			connection = null;
			if (!stopped) {
				broadcast(ACTION_FEED_PROCESSED, url, false);
			}
		}
	}

	private void broadcast(final String action, final String url, final boolean starting) {
		final Intent intent = new Intent(action);
		// Limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	/**
	 * Result of parse. The title stays "" when no channel title was found, and save then leaves
	 * the channel row untouched; items hold one row per item or entry, in document order.
	 */
	private static final class Feed {
		String title = "";
		final List<ContentValues> items = new ArrayList<ContentValues>();
	}

	private Feed fetch(final String url, final boolean mediaSupport) throws IOException, XmlPullParserException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Published before the first network call so onDestroy can reach it for the whole request.
		connection = c;
		try {
			// 15 s to connect and 30 s of silence between reads; either timeout throws an
			// IOException that onHandleIntent logs.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);

			// Any status but 200 fails the whole feed, so nothing is parsed or saved.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}

			final InputStream in = c.getInputStream();
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration or byte order
				// mark.
				parser.setInput(in, null);
				return parse(parser, mediaSupport);
			} finally {
				// Nested finally blocks release the stream and then the connection, even when
				// parsing throws.
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Reads the channel title (RSS channel/title, Atom feed/title) and every RSS item or Atom
	 * entry.
	 */
	private Feed parse(final XmlPullParser parser, final boolean mediaSupport) throws IOException, XmlPullParserException {
		final Feed feed = new Feed();
		// Non-null only while inside an item; itemDepth holds the depth of its start tag, used to
		// find the item's closing tag and its direct children.
		ContentValues item = null;
		int itemDepth = 0;

		// Checked at every event, so a stop ends parsing quickly and the partial feed is returned.
		while (!stopped && parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG) {
				// On an END_TAG getDepth equals that of its START_TAG, so only the item's own
				// closing tag matches: RSS rss/channel/item is at depth 3, Atom feed/entry at 2.
				if (item != null && parser.getDepth() == itemDepth) {
					feed.items.add(item);
					item = null;
				}
				continue;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			final String name = parser.getName();
			final String ns = parser.getNamespace();

			// Outside an item only an item or entry start and the first channel title are used;
			// everything else is skipped.
			if (item == null) {
				if (name.equals("item") || name.equals("entry")) {
					item = newItem();
					itemDepth = parser.getDepth();
				} else if (name.equals("title") && feed.title.equals("")
						&& (parser.getDepth() == 3 || (parser.getDepth() == 2 && ATOM.equals(ns)))) {
					// rss/channel/title or feed/title
					feed.title = readText(parser);
				}
				continue;
			}

			// Only direct children of the item are read, at depth 4 in RSS and 3 in Atom; deeper
			// elements, such as those inside an Atom author, are passed over.
			if (parser.getDepth() != itemDepth + 1) {
				continue;
			}

			// content:encoded and Atom content both fill "content"; when an item has both, the
			// later one wins.
			if (CONTENT_MODULE.equals(ns) && name.equals("encoded")) {
				item.put("content", readText(parser));
			} else if (MEDIA_RSS.equals(ns)) {
				if (mediaSupport && name.equals("content") && parser.getAttributeValue(null, "url") != null) {
					item.put("media_link", parser.getAttributeValue(null, "url"));
				} else if (mediaSupport && name.equals("thumbnail")) {
					item.put("thumb", parser.getAttributeValue(null, "url"));
				}
			} else if (name.equals("title")) {
				item.put("title", readText(parser));
			} else if (name.equals("link")) {
				// An RSS link holds the URL as text and has no href; an Atom link holds it in
				// href, and a missing rel counts as alternate.
				final String href = parser.getAttributeValue(null, "href");
				final String rel = parser.getAttributeValue(null, "rel");

				if (href == null) {
					item.put("link", readText(parser));
				} else if (rel == null || rel.equals("alternate")) {
					item.put("link", href);
				} else if (mediaSupport && rel.equals("enclosure")) {
					item.put("media_link", href);
				}
			} else if (name.equals("enclosure")) {
				if (mediaSupport) {
					// With mediaSupport the RSS enclosure url becomes media_link and replaces any
					// media link found earlier in the item.
					item.put("media_link", parser.getAttributeValue(null, "url"));
				}
			} else if (name.equals("description")) {
				item.put("description", readText(parser));
			} else if (name.equals("summary")) {
				item.put("summary", readText(parser));
			} else if (name.equals("content")) {
				item.put("content", readText(parser));
			} else if (name.equals("pubDate") || name.equals("published")
					|| (name.equals("updated") && item.getAsString("pubdate").equals(""))) {
				// pubDate and published always overwrite, while updated only fills an empty
				// pubdate, so published wins whichever comes first. Text DateUtils can't parse is
				// stored as it came, so the item still keeps a date.
				final String text = readText(parser);
				final Date date = DateUtils.parseDate(text);
				item.put("pubdate", date != null ? DateUtils.formatDate(date) : text);
			}
		}
		return feed;
	}

	/**
	 * Every text column starts as "", so save's link test and parse's updated test can call equals
	 * without null checks; media columns appear only when found.
	 */
	private static ContentValues newItem() {
		final ContentValues item = new ContentValues();
		item.put("title", "");
		item.put("link", "");
		item.put("summary", "");
		item.put("description", "");
		item.put("content", "");
		item.put("pubdate", "");
		return item;
	}

	/** The text inside the current element, markup of nested elements left out. */
	private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
		// The depth of the element being read; the loop ends at the END_TAG at this same depth, or
		// at the end of the document.
		final int depth = parser.getDepth();
		final StringBuilder text = new StringBuilder();

		// Text of nested elements is concatenated, so <title>A <b>B</b></title> gives "A B", and
		// next() reports CDATA as TEXT too. The parser is left on the element's own END_TAG, which
		// parse's loop steps past; since fields sit one level below the item, the item-closing
		// check never needs that tag.
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return text.toString().trim();
	}

	/**
	 * Writes the channel title and the items. An item is matched by its link (its title when it
	 * has none); every item seen gets this refresh's date in last_update.
	 */
	private void save(final Feed feed, final long channelId, final boolean removeItems) {
		final ContentResolver cr = getContentResolver();
		final String channel = Long.toString(channelId);
		// One timestamp for the whole refresh: every saved row gets it, the pruning compares
		// against it, and it is stored in REFRESH_DATES.
		final String refreshDate = DateUtils.getCurrentDateString();
		ContentValues values;

		if (!feed.title.equals("")) {
			values = new ContentValues();
			values.put("title", feed.title);
			cr.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { channel });
		}

		for (final ContentValues item : feed.items) {
			// An item whose link is "" is matched by title instead; for example, link "" and title
			// "News" updates this channel's row titled "News".
			final String key = item.getAsString("link").equals("") ? "title" : "link";

			item.put("channel_id", channelId);
			item.put("last_update", refreshDate);

			// Update first and insert only when no row matched, so fetching the same feed again
			// refreshes its rows instead of duplicating them.
			if (cr.update(FeedContract.ItemsContract.CONTENT_URI, item, "channel_id = ? AND " + key + " = ?",
					new String[] { channel, item.getAsString(key) }) == 0) {
				cr.insert(FeedContract.ItemsContract.CONTENT_URI, item);
			}
		}

		if (removeItems) {
			// Rows of this channel not touched in this refresh keep an older last_update and are
			// deleted, so only items still in the feed remain.
			cr.delete(FeedContract.ItemsContract.CONTENT_URI, "channel_id = ? AND last_update < ?",
					new String[] { channel, refreshDate });
		}

		// apply writes in the background; the key is the channel id as text.
		getSharedPreferences(REFRESH_DATES, MODE_PRIVATE).edit().putString(channel, refreshDate).apply();
	}
}

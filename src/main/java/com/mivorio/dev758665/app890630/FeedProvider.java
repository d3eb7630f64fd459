/*
 * Serves the channels and items tables through one SQLiteOpenHelper. Each URI maps to a table, and
 * a ".../<id>" URI also adds an "_id = ?" condition ahead of the caller's selection. Queries watch
 * their table's CONTENT_URI, and writes announce a change there only when a row changed, so
 * loaders reload. Inserting a channel first looks up its link inside a transaction and returns the
 * existing row instead of adding a duplicate.
 */
package com.mivorio.dev758665.app890630;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The feed channels and items of FeedContract, on SQLite.
 */
public class FeedProvider extends ContentProvider {

	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;

	/**
	 * Any URI not added below returns NO_MATCH, which match() turns into an exception.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsContract.TABLE, CHANNELS);
		// "#" matches only a numeric segment, so "channels/abc" is rejected.
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsContract.TABLE + "/#", CHANNEL_ID);
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsContract.TABLE, ITEMS);
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsContract.TABLE + "/#", ITEM_ID);
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			// Creates "feeds.db" at version 1 on first use.
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// The link is UNIQUE, so SQLite itself refuses a second row for the same feed link.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
					+ " link TEXT NOT NULL UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " channel_id INTEGER NOT NULL REFERENCES channels(_id), title TEXT, summary TEXT,"
					+ " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
					+ " thumb TEXT, last_update TEXT)");
			// Speeds up the per-channel lookups on items.
			db.execSQL("CREATE INDEX items_channel ON items (channel_id)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(final int match) {
		switch (match) {
			case CHANNELS:
			case CHANNEL_ID:
				return FeedContract.ChannelsContract.TABLE;
			case ITEMS:
			case ITEM_ID:
				return FeedContract.ItemsContract.TABLE;
			default:
				return null;
		}
	}

	private static Uri contentUri(final int match) {
		// Row URIs map to their table's URI, so observers of a table see single-row changes too.
		return match == CHANNELS || match == CHANNEL_ID
				? FeedContract.ChannelsContract.CONTENT_URI : FeedContract.ItemsContract.CONTENT_URI;
	}

	/** For a row URI, limits the selection to that _id (as a parameter). */
	private static String where(final int match, final String selection) {
		if (match == CHANNEL_ID || match == ITEM_ID) {
			// Example: "channels/7" with selection "title = ?" gives "_id = ? AND (title = ?)";
			// the parentheses keep an OR in the caller's selection from escaping the _id limit.
			return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		}
		return selection;
	}

	private static String[] whereArgs(final Uri uri, final int match, final String[] selectionArgs) {
		if (match == CHANNEL_ID || match == ITEM_ID) {
			final int n = selectionArgs == null ? 0 : selectionArgs.length;
			final String[] args = new String[n + 1];
			// The id comes first to fill the leading "_id = ?", followed by the caller's args in
			// their order, e.g. ["7", "News"].
			args[0] = uri.getLastPathSegment();
			if (n > 0) {
				System.arraycopy(selectionArgs, 0, args, 1, n);
			}
			return args;
		}
		return selectionArgs;
	}

	private int match(final Uri uri) {
		final int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		final int match = match(uri);
		String order = sortOrder;

		// Both item loaders pass no order and rely on the same deterministic one.
		if (TextUtils.isEmpty(order)) {
			// Channels default to _id order, items to DEFAULT_SORT_ORDER.
			order = match == ITEMS || match == ITEM_ID ? FeedContract.ItemsContract.DEFAULT_SORT_ORDER : "_id ASC";
		}

		final Cursor cursor = helper.getReadableDatabase().query(table(match), projection,
				where(match, selection), whereArgs(uri, match, selectionArgs), null, null, order);
		// Registers on the table's CONTENT_URI, so a notifyChange from any write to that table
		// refreshes this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri(match));
		return cursor;
	}

	@Override
	public String getType(final Uri uri) {
		final int match = match(uri);
		// Example: the channels URI gives
		// "vnd.android.cursor.dir/vnd.com.mivorio.dev758665.app890630.feed.channels".
		return (match == CHANNELS || match == ITEMS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd." + FeedContract.AUTHORITY + "." + table(match);
	}

	/**
	 * A channel whose link is already stored is not inserted again: its existing row's URI is
	 * returned, so its _id and items stay.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final int match = match(uri);
		final SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		boolean inserted = false;

		// Only table URIs accept inserts; a row URI such as "items/3" throws.
		if (match != CHANNELS && match != ITEMS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}

		// The link lookup and the insert share one transaction, so both run against the same state
		// of the database.
		db.beginTransaction();
		try {
			// Items, and channels without a link, skip the lookup and are always inserted.
			if (match == CHANNELS && values.getAsString("link") != null) {
				final Cursor cursor = db.query(FeedContract.ChannelsContract.TABLE, new String[] { "_id" },
						"link = ?", new String[] { values.getAsString("link") }, null, null, null);
				try {
					if (cursor.moveToFirst()) {
						id = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}

			if (id == -1) {
				// insertOrThrow raises SQLException on failure, for example a null channel_id;
				// setTransactionSuccessful is then skipped, so endTransaction rolls back.
				id = db.insertOrThrow(table(match), null, values);
				inserted = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Returning an existing channel announces no change, so observers do not reload for
		// nothing.
		if (inserted) {
			getContext().getContentResolver().notifyChange(contentUri(match), null);
		}
		// The URI holds either the new row's id or the existing channel's id.
		return ContentUris.withAppendedId(contentUri(match), id);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final int match = match(uri);
		final int count = helper.getWritableDatabase().update(table(match), values,
				where(match, selection), whereArgs(uri, match, selectionArgs));

		// No change is announced when no row matched.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(contentUri(match), null);
		}
		return count;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final int match = match(uri);
		final int count = helper.getWritableDatabase().delete(table(match),
				where(match, selection), whereArgs(uri, match, selectionArgs));

		if (count > 0) {
			getContext().getContentResolver().notifyChange(contentUri(match), null);
		}
		return count;
	}
}

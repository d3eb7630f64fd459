/*
 * A content provider that keeps an in-memory SQLite table named audio, with columns for path,
 * title, MIME type and ringtone, notification and alarm flags, for tests that write to the media
 * store. query and update narrow to one row when the URI ends in an id. insert appends the new row
 * id to the given URI, and delete and getType do nothing. assertDefaultHoldsAsset resolves the
 * default sound for a type through this provider and compares the file at the entry's _data path
 * with an asset, byte for byte.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The media store's audio table, kept in an in-memory database (Robolectric has none). Register it
 * with Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY).
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null opens an in-memory database, so each provider instance starts empty and its
        // rows are lost at shutdown.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        return true;
    }

    private static String byId(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? "_id=" + ContentUris.parseId(uri) : null;
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the id filter, as in "_id=12 AND (title=?)".
        return id == null ? selection : selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("audio", projection, byId(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when it fails, and that -1 is appended to the URI
        // unchanged.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("audio", values, byId(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is removed; the method always reports zero rows.
        return 0;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The sound type's default is a media-store entry flagged for that type, holding the asset's bytes. */
    static void assertDefaultHoldsAsset(Context context, int type, String asset) throws Exception {
        // Any type other than ringtone or notification is checked against is_alarm.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? "is_ringtone"
                : type == RingtoneManager.TYPE_NOTIFICATION ? "is_notification" : "is_alarm";
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor entry = context.getContentResolver().query(uri, new String[] {"_data", flag}, null, null, null);
        entry.moveToFirst();
        // Column 1 is the type's flag, following the projection order, and it must be set to 1.
        assertEquals(1, entry.getInt(1));
        String data = entry.getString(0);
        entry.close();

        InputStream in = context.getAssets().open(asset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the asset in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int count; (count = in.read(buffer)) != -1; )
            out.write(buffer, 0, count);
        in.close();
        assertArrayEquals(out.toByteArray(), Files.readAllBytes(Paths.get(data)));
    }
}

package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the audio screens start it, with a track of a playlist's assets. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev758665.app890630.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    /** The media store's audio table, kept in an in-memory database (Robolectric has none). */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }

        private static String byId(Uri uri, String selection) {
            String id = uri.getPathSegments().size() > 3 ? "_id=" + ContentUris.parseId(uri) : null;
            return id == null ? selection : selection == null ? id : id + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, byId(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("audio", values, byId(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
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
    }

    private MediaProvider mediaStore;

    @Before
    public void registerMediaStore() {
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void closeMediaStore() {
        mediaStore.shutdown();
    }

    /** Hands the service the intent setSoundForItem starts it with; returns the broadcasts it sent. */
    private List<String> setSound(String file, int type) throws Exception {
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                String message = broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE");
                sent.add(broadcast.getAction().substring(PREFIX.length()) + (message == null ? "" : " " + message));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Low tone", "", AudioItem.Source.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio463047");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return sent;
    }

    private byte[] asset(String path) throws Exception {
        InputStream in = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; )
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachSoundTypeDefaultsToAMediaStoreCopyOfTheAsset() throws Exception {
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals("[RINGTONE_SET]", setSound("tone_low.wav", types[i]).toString());

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            Cursor entry = context.getContentResolver().query(uri, new String[] {"_data", flags[i]}, null, null, null);
            entry.moveToFirst();
            assertEquals(1, entry.getInt(1));
            assertArrayEquals(asset("Audio463047/tone_low.wav"), Files.readAllBytes(Paths.get(entry.getString(0))));
            entry.close();
        }
    }

    @Test
    public void aMissingAssetEndsWithErrorAndSetsNothing() throws Exception {
        assertEquals("[ERROR java.io.FileNotFoundException: Audio463047/no_such_tone.wav]",
                setSound("no_such_tone.wav", RingtoneManager.TYPE_NOTIFICATION).toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}

/*
 * Sets a track as ringtone, notification or alarm sound on the IntentService worker thread, one
 * request at a time. onHandleIntent picks the shared folder for the sound type with directoryFor,
 * streams the source from open into a file there with copy, then updates or inserts the MediaStore
 * row for that path and makes its URI the type's default. Each request ends in one local
 * broadcast: RINGTONE_SET on success, or ERROR carrying the exception text.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset of the playlist's
 * folder, or a local or remote file) into the shared folder the system keeps that sound type in,
 * enters it in the media store with the type's flag and makes it the type's default. The result is
 * a local RINGTONE_SET broadcast, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by every extra key and action name, so they can't collide with other apps' keys.
     */
    private final static String PREFIX = "com.mivorio.dev758665.app890630.SetRingtoneService.";

    /** The AudioItem to set. */
    public final static String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /** The playlist's asset folder, which an asset item's uri is relative to. */
    public final static String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public final static String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /**
     * Sent with no extras once the default sound has been set.
     */
    public final static String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    /**
     * Sent when any step fails; the reason is in ERROR_MESSAGE.
     */
    public final static String BROADCAST_ERROR = PREFIX + "ERROR";

    /** The reason sent with BROADCAST_ERROR. */
    public final static String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the extra is absent the track is set as the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            // The result of mkdirs isn't checked; a folder that can't be made makes the
            // FileOutputStream in copy throw, which is reported as ERROR.
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            dir.mkdirs();
            // The file is named after the last segment of the item's uri, so ".../tones/bell.mp3"
            // becomes "bell.mp3" and replaces a file of that name set earlier.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // open runs first, and copy closes the stream it returns.
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file's extension; null when the extension isn't known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For each of the three known types exactly one flag is true; any other type sets
            // none, while the file still goes into the ringtone folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A file set before (or entered by the media scanner) keeps its entry, updated.
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()}, null);
            // The row id is read before the cursor is closed; a null cursor leaves uri null, so a
            // new row is inserted.
            if (cursor != null) {
                if (cursor.moveToFirst())
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                cursor.close();
            }
            if (uri == null)
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            else
                resolver.update(uri, values, null, null);
            // insert returns null when the store refuses the row, and this turns that into an
            // ERROR broadcast.
            if (uri == null)
                throw new IOException("The media store did not take " + file);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            // toString gives the exception's class name followed by its message.
            error.putExtra(ERROR_MESSAGE, e.toString());
            broadcast(error);
        }
    }

    /**
     * Any type other than notification or alarm maps to the ringtone folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** An asset is read from the playlist's folder; a file from its path or its http(s) url. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder "tones" and uri "bell.mp3" this opens asset "tones/bell.mp3"; a null or
        // empty folder opens the uri as it stands.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        Uri uri = Uri.parse(item.uri);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
            return new URL(item.uri).openStream();
        return new FileInputStream(uri.getPath());
    }

    /**
     * Both streams are closed even when reading or writing fails; the input is closed in the outer
     * finally, so it is released even when the output file can't be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because every category on
        // an intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

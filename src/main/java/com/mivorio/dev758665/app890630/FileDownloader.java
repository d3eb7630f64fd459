/*
 * Each download request runs on the IntentService worker thread in arrival order, while cancels
 * are noted at once in a map keyed by URI. A request is checked against that map before it starts,
 * after each buffer read, and before the finished part file is renamed, so a cancel stops it at
 * the next of these points. A request that gets as far as fetching bytes first sends DOWNLOADING,
 * then throttled PROGRESS broadcasts. Every request ends in a DOWNLOADED, CANCELLED or ERROR
 * broadcast, except one that lacks FROM_URI or TO_PATH, which ends without any broadcast.
 */
package com.mivorio.dev758665.app890630;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI over HTTP to a path, one download at a time. The file is written beside its
 * path and renamed when complete. A CANCEL request is seen at once (onStartCommand runs on the
 * main thread) and stops the downloads of its URI that were asked for before it. Every result is a
 * local broadcast that echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL            = "com.mivorio.dev758665.app890630.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING    = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS       = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED     = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED      = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.mivorio.dev758665.app890630.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI                   = "com.mivorio.dev758665.app890630.extra.FROM_URI";
    public static final String EXTRA_TO_PATH                    = "com.mivorio.dev758665.app890630.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER              = "com.mivorio.dev758665.app890630.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY                   = "com.mivorio.dev758665.app890630.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT            = "com.mivorio.dev758665.app890630.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME       = "com.mivorio.dev758665.app890630.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP                  = "com.mivorio.dev758665.app890630.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE                  = "com.mivorio.dev758665.app890630.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES    = "com.mivorio.dev758665.app890630.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES             = "com.mivorio.dev758665.app890630.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES                = "com.mivorio.dev758665.app890630.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE              = "com.mivorio.dev758665.app890630.extra.ERROR_MESSAGE";

    /**
     * Used both for connecting and for each read. A stalled server ends the request with a timeout
     * IOException after 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * PROGRESS is sent at most this often. On a fast link many 8 KiB buffers pass between two
     * broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URI to the time of its last cancel request. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. The cancel time is therefore
        // recorded while a download may still be running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The cancel's TIMESTAMP, or the current time when it has none, becomes the URI's
            // cancel time. A later cancel of the same URI replaces an earlier one.
            if (fromUri != null)
                cancelled.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // A cancel is queued too, so the service stops only after the last request
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when the URI's last cancel is no older than the request's own
     * time. For a request stamped 1000, a cancel stamped 1000 or 1500 stops it, but one stamped
     * 900 does not.
     */
    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = cancelled.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already recorded in onStartCommand and have nothing left to do here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Without TIMESTAMP a request counts as time 0, so any recorded cancel of its URI with a
        // time of 0 or more stops it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null)
            return;

        // A request queued behind its own cancel ends here without opening a connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        final File file = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is set. In that case no
        // DOWNLOADING broadcast is sent.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);

        // Bytes go to TO_PATH plus ".part", so the target path is written only by the rename
        // below.
        final File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status but 200 ends in ERROR, carrying the URI and the code, before anything is
            // written.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.error_http_status, fromUri, responseCode));
                return;
            }

            // A type is compared without its parameters, e.g. "text/html; charset=utf-8"
            String contentType = connection.getContentType();
            if (contentType != null) {
                // For "audio/mpeg; x=y" only "audio/mpeg" is kept. It is matched exactly, case
                // included, against UNACCEPTABLE_MIME_TYPES.
                contentType = contentType.split(";")[0].trim();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(contentType)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_type, fromUri, contentType));
                    return;
                }
            }

            // The Content-Length, or -1 when the server sends none, goes out unchanged as
            // TOTAL_BYTES, so receivers must handle -1.
            final long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first buffer read send a PROGRESS broadcast at once.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so on a cancel the buffer just read is dropped and
                    // the loop ends. The check after the loop then removes the part file.
                    if (isCancelled(fromUri, timestamp))
                        break;
                    out.write(buffer, 0, count);
                    progress += count;

                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast(BROADCAST_PROGRESS, intent);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // The output is closed before the rename below, so the part file is complete when
                // it takes the target's name.
                out.close();
                in.close();
            }

            // Checked again after the loop to catch a cancel that came after the last read, so the
            // target is not replaced.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // A failed rename is turned into an IOException, so the catch below removes the part
            // file and sends ERROR.
            if (!partFile.renameTo(file))
                throw new IOException("Unable to rename " + partFile + " to " + file);
            broadcastDownloaded(intent);

        } catch (IOException e) {
            // Any IO failure, including a malformed URL or a timeout, drops the partial bytes. A
            // target file that already existed is left as it was.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or a rejected type.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Every broadcast copies the three request extras, null where the request had none, so
     * receivers can tell which download it is about.
     */
    private Intent createBroadcast(final String action, final Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(final String action, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    /**
     * AUTOPLAY defaults to false. AUTOPLAY_INTENT is copied only when the request carried one.
     */
    private void broadcastDownloaded(final Intent request) {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (request.hasExtra(EXTRA_AUTOPLAY_INTENT))
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The message is either the localized status or type text, or the exception's toString.
     */
    private void broadcastError(final Intent request, final String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

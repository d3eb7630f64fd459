/*
 * Fetches /7.html from the stream's host and port, reads the whole page as UTF-8, and parses the
 * seven fields between the body tags into a TrackInfo. doInBackground records the reason for any
 * failure in errorCode. onPostExecute reports that code with the stream URI before handing the
 * result to the base class.
 */
package com.mivorio.dev758665.app890630;

import android.net.Uri;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the details of a live stream from its Shoutcast-style status page ("7.html"): a plain
 * HTML page whose body is one comma-separated line, current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title, e.g.
 * {@code <html><body>12,1,30,100,9,128,Artist - Song</body></html>}.
 *
 * The page of the stream http://HOST:PORT/path/NAME is http://HOST:PORT/7.html, on the stream's
 * own server.
 *
 * A page that cannot be read or is no status page gives null details; a Listener is told first
 * why, through onError with the stream's uri.
 */
final class HtmlTrackInfoTask extends InfoLoaderTask<String> {

	/** The page could not be read (no such page, no connection). */
	static final int ERROR_NO_PAGE = -1;
	/** The status host did not answer in time. */
	static final int ERROR_TIMEOUT = -2;
	/** The page is not a status page. */
	static final int ERROR_BAD_PAGE = -3;

	/**
	 * Applies to both connecting and reading. A SocketTimeoutException from either becomes
	 * ERROR_TIMEOUT.
	 */
	private static final int TIMEOUT_MS = 15000;

	interface Listener extends InfoLoaderTaskCallback {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String url, int errorCode);

		@Override
		default void handle(TrackInfo trackInfo) {
			onTrackInfo(trackInfo);
		}
	}

	/**
	 * Both fields are set on the worker thread and read in onPostExecute, which AsyncTask runs
	 * after doInBackground returns.
	 */
	private String streamUri;
	private int errorCode;

	HtmlTrackInfoTask(InfoLoaderTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		streamUri = uris[0];
		Uri stream = Uri.parse(streamUri);

		HttpURLConnection connection = null;
		try {
			// The stream's path and query are dropped. A port of -1, meaning none in the URI,
			// makes URL use the scheme's default port.
			URL statusUrl = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200, for example 404, counts as no page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_PAGE;
				return null;
			}

			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					page.append(line).append('\n');
			} finally {
				reader.close();
			}

			TrackInfo trackInfo = parseStatusPage(page.toString());
			if (trackInfo == null)
				errorCode = ERROR_BAD_PAGE;
			return trackInfo;
		} catch (SocketTimeoutException e) {
			errorCode = ERROR_TIMEOUT;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_NO_PAGE;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// Only a Listener gets onError. Any other callback just receives null.
		if (trackInfo == null && callback instanceof Listener)
			((Listener) callback).onError(streamUri, errorCode);
		super.onPostExecute(trackInfo);
	}

	/** The details in the body of a status page; null when it holds no status line. */
	private static TrackInfo parseStatusPage(String page) {
		String lower = page.toLowerCase(Locale.US);
		int bodyStart = lower.indexOf("<body>");
		int bodyEnd = lower.indexOf("</body>");
		if (bodyStart < 0 || bodyEnd < bodyStart)
			return null;

		// The limit of 7 keeps commas inside the title: "12,1,30,100,9,128,Band, The - Song" gives
		// field 6 as "Band, The - Song".
		String[] fields = page.substring(bodyStart + "<body>".length(), bodyEnd).trim().split(",", 7);
		// Fewer than six commas means the body holds no status line.
		if (fields.length < 7)
			return null;
		try {
			// The title is HTML-unescaped, so "Tom &amp; Jerry" becomes "Tom & Jerry".
			TrackInfo trackInfo = new TrackInfo(Html.fromHtml(fields[6]).toString().trim());
			trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
			trackInfo.streamStatus = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
			trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
			return trackInfo;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

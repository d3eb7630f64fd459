/*
 * Subclasses implement doInBackground, wrapping a MediaMetadataRetriever with readTags and
 * release. The base class delivers the result to the callback in onPostExecute.
 */
package com.mivorio.dev758665.app890630;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info loaders. Each reads the details of one track in the background and hands
 * them to the callback on the main thread: null when they could not be read. A cancelled task
 * hands nothing on.
 */
abstract class InfoLoaderTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

	interface InfoLoaderTaskCallback {
		void handle(TrackInfo trackInfo);
	}

	/**
	 * Package-visible so that subclasses such as HtmlTrackInfoTask can check its type before
	 * delivery.
	 */
	final InfoLoaderTaskCallback callback;

	InfoLoaderTask(InfoLoaderTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.handle(trackInfo);
	}

	/** The title, artist, album and year tags of the source set on the retriever. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a tag the source lacks, so any field, the title included,
		// may be null.
		TrackInfo trackInfo = new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return trackInfo;
	}

	/**
	 * Errors from release are only printed, so a subclass can call it from a finally block without
	 * losing its result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

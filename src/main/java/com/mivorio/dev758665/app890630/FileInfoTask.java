/*
 * Chooses a MediaMetadataRetriever source by the URI's scheme, reads the tags through
 * InfoLoaderTask.readTags, and releases the retriever on every path.
 */
package com.mivorio.dev758665.app890630;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file track: a local path or file:// uri, or a remote http(s) file. Null
 * details when the file cannot be read.
 */
final class FileInfoTask extends InfoLoaderTask<String> {

	FileInfoTask(InfoLoaderTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		Uri uri = Uri.parse(uris[0]);
		String scheme = uri.getScheme();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote files are opened by their full URI with an empty header map. Anything else, a
			// bare path included, uses the URI's path part.
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uri.getPath());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}
}

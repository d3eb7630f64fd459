/*
 * Runs as the background step of an InfoLoaderTask. The descriptor's file, start offset and length
 * become the retriever's data source, so only the asset's own byte range is parsed before its tags
 * are read.
 */
package com.mivorio.dev758665.app890630;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes afterwards.
 * Null details when the asset cannot be read.
 */
final class AssetInfoTask extends InfoLoaderTask<AssetFileDescriptor> {

	AssetInfoTask(InfoLoaderTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used.
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever is released and the descriptor
			// closed even when setDataSource throws.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Mutable holder of one track's details: only the song title is fixed at construction, and the
 * other fields are assigned directly by package code.
 */
package com.mivorio.dev758665.app890630;

/**
 * Details of one track: the tags of a file or asset (song title, artist, album, year), or the
 * figures of a live stream's status page (song title, status, listeners, bitrate).
 */
final class TrackInfo {

	/**
	 * Built with a null title, so its title is "", every figure 0 and every tag null.
	 */
	private static final TrackInfo EMPTY = new TrackInfo(null);

	private final String songTitle;

	/** Non-zero while the stream is online. */
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbps. */
	int bitrate;

	String artist;
	String album;
	String year;

	TrackInfo(String songTitle) {
		// A null title is stored as "", which lets getSongTitle promise a non-null value.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that stands for "no details"; the screens compare it by identity. */
	static TrackInfo empty() {
		return EMPTY;
	}

	/** Never null; empty when there is no title. */
	String getSongTitle() {
		return songTitle;
	}
}

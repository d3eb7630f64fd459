package com.mivorio.dev758665.app890630;

/**
 * A Listener of the info tasks that only takes the details: when they cannot be read it gets
 * null, with no separate error.
 */
abstract class HtmlInfoChecker implements HtmlTrackInfoTask.Listener {

	@Override
	public void onError(String url, int errorCode) {
	}
}

/*
 * Opens a link through an ACTION_VIEW intent, choosing the intent flags by the kind of context it
 * is started from.
 */
package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {

	private UrlLauncher() {
	}

	/**
	 * Opens the link in a browser.
	 *
	 * @throws ActivityNotFoundException when no app opens it
	 */
	public static void openInBrowser(final Context context, final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Restricts the match to activities that accept links from a browsable source.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		// A context that isn't an Activity, such as a service, has no task to join, so the new
		// activity needs NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

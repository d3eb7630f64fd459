/*
 * Gives one static entry point for starting an Intent from a given Activity; the class is never
 * instantiated.
 */
package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	/** Starts the screen from the activity; throws ActivityNotFoundException when there is none. */
	public static void start(final Activity activity, final Intent intent) {
		activity.startActivity(intent);
	}
}

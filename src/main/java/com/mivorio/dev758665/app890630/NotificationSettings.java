/*
 * Reads the shipped boolean resource that says whether notification settings are locked; it holds
 * no state and has no instances.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;

/**
 * The app's notification settings as its maker ships them.
 */
public final class NotificationSettings {

    private NotificationSettings() {
    }

    /** True when the maker has locked the notification settings (R.bool.notification_settings_locked). */
    public static boolean isLocked(Context context) {
        // Reads the resource each time it is called, so the value matches the configuration the
        // given context resolves.
        return context.getResources().getBoolean(R.bool.notification_settings_locked);
    }
}

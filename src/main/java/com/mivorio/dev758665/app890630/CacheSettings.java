/*
 * Reads the two cache switches from the application context's default SharedPreferences on every
 * call, so a changed setting counts from the next check.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio cache settings. Each is a boolean in the default SharedPreferences under its key;
 * until it is set there, its default is the bool resource of the same name.
 */
public final class CacheSettings {

    /** Tracks may be downloaded to the cache and played from it. */
    public static final String KEY_CACHING_ALLOWED = "audio_caching_allowed";
    /** Downloads left queued are started again when a screen syncs its list with the cache. */
    public static final String KEY_AUTO_DOWNLOAD = "audio_auto_download";

    /**
     * Not instantiable; only the static accessors are used.
     */
    private CacheSettings() {
    }

    public static boolean isCachingAllowed() {
        return getBoolean(KEY_CACHING_ALLOWED, R.bool.audio_caching_allowed);
    }

    public static boolean isAutoDownloadEnabled() {
        return getBoolean(KEY_AUTO_DOWNLOAD, R.bool.audio_auto_download);
    }

    private static boolean getBoolean(final String key, final int defaultResId) {
        final Context context = MivorioApplication.getAppContext();
        // The resource default is used only while the key is absent; a stored false wins over a
        // true resource.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, context.getResources().getBoolean(defaultResId));
    }
}

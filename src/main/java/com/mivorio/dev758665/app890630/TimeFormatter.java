/*
 * Stateless helper that formats playback positions.
 */
package com.mivorio.dev758665.app890630;

import java.util.Locale;

/** Formats a track time for the time views. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss"; 75,000 gives "1:15", 0 or less "0:00". */
    public static String format(int millis) {
        // Leftover milliseconds are dropped, so 1,999 gives "0:01"; minutes never wrap, so
        // 3,600,000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

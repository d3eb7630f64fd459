/*
 * Static lookups of the theme's accent colour, through ThemeColors, and of the app's label.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;

/** What the app shows of itself: its accent colour and its name. */
public final class ThemeInfo {

    private ThemeInfo() {
    }

    /** The theme's accent colour, -1 when it has none. */
    public static int getAccentColor(Context context) {
        return ThemeColors.getAttrColor(context, R.attr.colorAccent);
    }

    /** The app's name, as shared in texts; every accent colour carries the same name. */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel resolves the application label declared in the manifest through the
        // PackageManager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

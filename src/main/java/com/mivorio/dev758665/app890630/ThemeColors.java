/*
 * Static helpers that read one attribute from a context's theme with obtainStyledAttributes and
 * return a colour, a resource id or a themed context.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and resources of a context's theme attributes. */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The colour of a theme attribute, -1 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        // The attribute is resolved against the context's current theme, and the TypedArray is
        // recycled after the single read so the framework can reuse it.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute refers to, 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context with a theme (such as a toolbar theme overlay) applied. */
    public static Context getThemedContext(Context context, int theme) {
        // The wrapper keeps the base context's resources and applies the given theme on top of the
        // base theme.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        // Same lookup as getAttrColor, except the caller supplies the value returned when the
        // theme has no colour.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}

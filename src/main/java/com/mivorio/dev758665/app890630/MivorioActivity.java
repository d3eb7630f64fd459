/*
 * onCreate runs in a fixed order: the optional theme extra, the framework onCreate, the subclass's
 * setContentView() hook, then action bar setup driven by the overridable flags. Work that needs
 * the window is posted once to the decor view and ends by calling onToolbarSwatchReady, then
 * onDelayedAdLoad. Up starts the first parent class with CLEAR_TOP and finishes this screen.
 */
package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the theme passed in "ThemeResourceId", calls the
 * setContentView() hook, sets up the action bar and Up navigation, then reports the toolbar
 * colours and the delayed ad load once the screen is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether the theme of a screen is the named style (its name contains it). */
    public static class ThemeChecker {
        /**
         * Uses the activity's own manifest theme when the context is an Activity, and otherwise,
         * or when the lookup fails, the application's theme. A theme whose entry name contains
         * "Dark" matches the style "dark", since both sides are lower-cased.
         */
        public boolean isThemeActive(Context context, String style) {
            int theme = 0;
            try {
                if (context instanceof Activity) {
                    ComponentName name = ((Activity) context).getComponentName();
                    theme = context.getPackageManager().getActivityInfo(name, 0).getThemeResource();
                }
            } catch (PackageManager.NameNotFoundException e) {
                theme = 0;
            }
            if (theme == 0) {
                theme = context.getApplicationInfo().theme;
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(style.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the theme applies to the views and action
        // bar built there. A value of 0 keeps the manifest theme.
        int theme = getIntent().getIntExtra("ThemeResourceId", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // The subclass layout is in place from here, so a subclass's onCreate can look up views
        // right after calling super.onCreate.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar on, Up shows for detail screens or when a parent can be reached.
            // With it off, the bar is hidden instead.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Posting to the decor view runs this once on the main thread after onCreate returns. A
        // screen that is already finishing skips it, so neither callback fires.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                int color = ThemeColors.getAttrColor(MivorioActivity.this, R.attr.colorPrimary);
                // Stays -1 when the theme sets no toolbar_theme, and is passed to
                // onToolbarSwatchReady as the value for no text colour.
                int textColor = -1;
                int toolbarTheme = ThemeColors.getAttrResourceId(MivorioActivity.this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    textColor = ThemeColors.getPrimaryTextColor(
                            ThemeColors.getThemedContext(MivorioActivity.this, toolbarTheme));
                }
                // The status bar is recoloured only when the subclass opts in and a primary colour
                // was found.
                if (getHandleCustomWindowColor() && color != -1) {
                    getWindow().setStatusBarColor(color);
                }
                onToolbarSwatchReady(color, textColor);
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The classes Up may return to; Up goes to the first. */
    public String[] getParentClassNamesArray() {
        // An empty array makes Up just finish this screen.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once after the screen is shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's background and text colours; -1 where there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * This three-argument form is not a framework callback. By default it defers to the
     * one-argument onCreateOptionsMenu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen in every case. When a parent is named, CLEAR_TOP first brings an
        // existing instance of it to the front and removes the screens above it.
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent up = new Intent();
                up.setClassName(this, parents[0]);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

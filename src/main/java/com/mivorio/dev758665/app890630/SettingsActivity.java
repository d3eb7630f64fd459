/*
 * Settings screen: it inflates its layout, places the preferences fragment in its container once,
 * and gives MivorioActivity its parent screens.
 */
package com.mivorio.dev758665.app890630;

/**
 * The settings screen: hosts MivorioPreferencesFragment.
 */
public class SettingsActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.settings);
        // After recreation the FragmentManager restores the fragment itself, and adding another
        // would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new MivorioPreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

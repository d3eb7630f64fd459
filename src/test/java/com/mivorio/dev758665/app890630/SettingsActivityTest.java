/*
 * Robolectric tests of the settings screen's notification checkbox. openNotificationCheckbox
 * builds a fresh SettingsActivity and takes the checkbox from the preference fragment in
 * settings_container. One test clicks the checkbox and then checks both the default shared
 * preferences and a newly built screen. The other runs under LockedApplication and expects the
 * checkbox to be disabled.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call sets up a new activity, so a second call shows what was persisted rather than the
     * state of the earlier screen.
     */
    private static CheckBoxPreference openNotificationCheckbox() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        return (CheckBoxPreference) fragment.findPreference("enable_notifications");
    }

    @Test
    public void notificationCheckboxTogglesAndIsKept() {
        CheckBoxPreference box = openNotificationCheckbox();
        assertTrue(box.isEnabled());
        assertTrue(box.isChecked());
        box.performClick();
        // The read defaults to true, so a missing key fails this assertion just as a stored true
        // would; only a saved false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("enable_notifications", true));
        // A screen built after the click must read the stored false and show the box unchecked.
        assertFalse(openNotificationCheckbox().isChecked());
    }

    /** An application whose shipped lock setting is on, as the maker would build it. */
    public static class LockedApplication extends MivorioApplication {
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Only notification_settings_locked is forced to true; every other boolean id
                    // falls through to the real resources.
                    return id == R.bool.notification_settings_locked || base.getBoolean(id);
                }
            };
        }
    }

    @Test
    @Config(application = LockedApplication.class)
    public void lockedSettingDisablesTheCheckbox() {
        assertFalse(openNotificationCheckbox().isEnabled());
    }
}

/*
 * Shows the preference screen from an XML resource and, when NotificationSettings reports a lock,
 * greys out the enable_notifications checkbox so it cannot be toggled.
 */
package com.mivorio.dev758665.app890630;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
        extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.airbop_preferences);
        if (NotificationSettings.isLocked(MivorioApplication.getAppContext())) {
             CheckBoxPreference enableNotifications = (CheckBoxPreference)
                     findPreference("enable_notifications");
             // findPreference returns null when the key is absent from the XML, which this check
             // tolerates.
             if (enableNotifications != null) enableNotifications.setEnabled(false);
        }
    }
}

/*
 * Keeps a preference's summary text in step with its value: one shared change listener rewrites
 * the summary on every change, and binding also runs it once on the stored value so the summary is
 * right before any change.
 */
package com.tortelor.stwidgets.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class SummaryBinder {

    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return updateSummary(preference, newValue);
        }
    };

    public static void bindSummary(Preference pref) {
        pref.setOnPreferenceChangeListener(summaryListener);

        // Reads the stored value as a string with an empty default, so binding suits preferences
        // stored as strings, and an unset key starts with an empty summary.
        String prefValue = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), "");
        summaryListener.onPreferenceChange(pref, prefValue);
    }

    public static boolean updateSummary(Preference preference, Object newValue) {
        String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            // pref type has attribute android:entries. Look for matching value and use label
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(String.valueOf(newValue));
            // A value missing from the list's values, such as the empty default, gives index -1
            // and leaves the summary blank.
            String label = index > -1 ? (String) listPreference.getEntries()[index] : "";
            preference.setSummary(label);
        } else {
            // display value
            preference.setSummary(stringValue);
        }

        return true;
    }
}

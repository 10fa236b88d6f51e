/*
 * Widget settings screen with a switch for background widget refreshes, an interval list, and a
 * warning entry that opens a bundled HTML page. Turning the switch on always shows a task-killer
 * warning, and the alarm is scheduled or cancelled only when widgets exist; with no widgets the
 * value is only saved. Changing the interval warns below 30 minutes and reschedules only while the
 * switch is on and widgets exist. SummaryBinder keeps the interval's summary showing its list
 * label.
 */
package com.tortelor.stwidgets.Settings;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.Helpers.WidgetUpdateReceiver;
import com.tortelor.stwidgets.R;

import timber.log.Timber;

public class WidgetSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_widgets);

        // Binds first so the summary shows the stored label; the listener set below then replaces
        // the binder's listener.
        SummaryBinder.bindSummary(findPreference("widget_background_update_minutes"));

    findPreference("warning_message").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        UiHelper.showWebPage(getActivity(), "file:///android_asset/html/widget_refresh_general_warning.html");
        return true;
      }
    });

        findPreference("widget_background_update_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isWidgetBackgroundServiceEnabled = (boolean) newValue;
                boolean areWidgetsInstalled = WidgetSubscriptions.hasWidgets(getActivity());

                if (isWidgetBackgroundServiceEnabled) {
                    UiHelper.showAlert(getActivity(), getString(R.string.widget_bg_refresh_task_killer_warning));
                }

                // Both paths return true, so the switch always stores its new value.
                if (!areWidgetsInstalled) {
                    Timber.tag("WidgetPreference").log(Log.DEBUG, "No widgets configured. Saving BG update preference, but no service changes needed.");
                    Timber.tag("WidgetPreference").log(Log.DEBUG, "Saving preference. Widget BG Service " + (isWidgetBackgroundServiceEnabled ? "ENABLED" : "DISABLED"));

                    return true;
                }

                if (isWidgetBackgroundServiceEnabled) {
                    Timber.tag("WidgetPreference").log(Log.DEBUG, "Widget Background Update ENABLED");
                    WidgetUpdateReceiver.scheduleAlarm(getActivity());
                } else {
                    Timber.tag("WidgetPreference").log(Log.DEBUG, "Widget Background Update DISABLED");
                    WidgetUpdateReceiver.cancelAlarm(getActivity());
                }

                return true;
            }
        });

        findPreference("widget_background_update_minutes").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list value arrives as a string: 15 parses to 15 and brings up the battery
                // warning, while 60 does not. A non-numeric value throws NumberFormatException.
                int minutes = Integer.valueOf(newValue.toString());
                if (minutes < 30) {
                    UiHelper.showAlert(getActivity(), getString(R.string.widget_bg_refresh_battery_warning));
                }
                // Reschedules with the new interval only while the enable toggle is on and
                // widgets exist, as the toggle's listener does.
                if (((TwoStatePreference) findPreference("widget_background_update_enabled")).isChecked()
                        && WidgetSubscriptions.hasWidgets(getActivity()))
                    WidgetUpdateReceiver.scheduleAlarmWithInterval(getActivity(), minutes);
                // Updates the summary by hand, since returning true only stores the value.
                SummaryBinder.updateSummary(preference, newValue);
                return true;
            }
        });
    }
}

package com.tortelor.stwidgets.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.services.ForegroundService;

import timber.log.Timber;

/**
 * The theme and night mode listeners recreate the host activity so every preference fragment picks
 * up the new theme.
 */
public class GeneralPreferencesFragment extends PreferenceFragmentCompat {
	// Setup general preferences only by default
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Bind the preference values for special preferences
		addPreferencesFromResource(R.xml.pref_main);
		SummaryBinder.bindSummary(findPreference("pref_theme"));
		SummaryBinder.bindSummary(findPreference("pref_refresh_millis"));
		SummaryBinder.bindSummary(findPreference("pref_thing_sort"));

		Preference darkModePreference = findPreference("dark_mode_enabled");
		// The cast expects a boolean value under "dark_mode_enabled". setDefaultNightMode applies
		// to the whole app, not only to this screen.
		darkModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Night Mode has been selected
				if ((boolean)newValue){
					Timber.tag("PrefMain").log(Log.DEBUG ,"Enabling Night Mode from Settings");
					AppCompatDelegate.setDefaultNightMode(
							AppCompatDelegate.MODE_NIGHT_YES);
				}else{
					Timber.tag("PrefMain").log(Log.DEBUG, "Disabling Night Mode from Settings");
					AppCompatDelegate.setDefaultNightMode(
							AppCompatDelegate.MODE_NIGHT_NO);
				}
				// Recreate the parent settings activity to reflect theme changes
				recreateActivity();
				return true;
			}
		});

		Preference mainThemePreference = findPreference("pref_theme");
		mainThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only update if the theme has been changed
				if (!((String) newValue).contentEquals(((ListPreference) preference).getValue())) {
					// Recreate the parent settings activity to reflect theme changes
					Timber.tag("PrefMain").d("Theme Preference Changed");
					recreateActivity();
				}
				return true;
			}
		});

		Preference prefForegroundService = findPreference("enable_foreground_service");
		prefForegroundService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Try and work directly with the parent activity

				boolean isEnabled = (boolean) newValue;

				Activity parentActivity = getActivity();
				// When the fragment is detached there is no activity to start or stop the service.
				// Returning false then leaves the stored value unchanged.
				if (parentActivity != null) {
					Intent foregroundIntent = new Intent(parentActivity, ForegroundService.class);
					if(isEnabled){
						parentActivity.startService(foregroundIntent);
						Timber.tag("PrefMain").d("Requesting start of foreground service");
						Toast.makeText(parentActivity, "Starting the service...", Toast.LENGTH_LONG).show();
					}else {
						parentActivity.stopService(foregroundIntent);
						Timber.tag("PrefMain").d("Requesting stop of foreground service");
						Toast.makeText(parentActivity, "Stopping the service...", Toast.LENGTH_LONG).show();
					}

					return true;
				}else{
					return false;
				}

			}
		});
	}

	/**
	 * The changed flag is set before recreate() so it is saved in instance state and result 15
	 * survives. Outside SettingsActivity this does nothing.
	 */
	private void recreateActivity(){
		// Get a reference to the parent activity and call recreate which will apply any
		// theme changes for all of the preferenceFragments

		Activity parentActivity = getActivity();
		if(parentActivity != null && parentActivity instanceof SettingsActivity){
			// Store the value to tell the parent activity that this is an update to the things config
			((SettingsActivity)parentActivity).setSettingsChanged(true);
			parentActivity.recreate();
		}
	}
}

package com.tortelor.stwidgets.Settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.R;

public class AdvancedPreferencesFragment extends PreferenceFragmentCompat {
	// Setup advanced preferences
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Bind the preference values for special preferences
		addPreferencesFromResource(R.xml.pref_advanced);
		SummaryBinder.bindSummary(findPreference("client_id"));
		SummaryBinder.bindSummary(findPreference("client_secret"));

		// Hide the launch_as_tv setting if the device doesn't support TV mode
		Preference launchAsTV = findPreference("launch_as_tv");
		AppSettings settings = AppSettings.getInstance(getActivity());
		if (settings.tvSupported) {
			// TV mode supported
		}else{
			// TV mode not supported. Hide the preference option.
			getPreferenceScreen().removePreference(launchAsTV);
		}
	}
}

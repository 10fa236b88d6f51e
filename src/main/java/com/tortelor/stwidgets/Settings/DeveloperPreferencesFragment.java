package com.tortelor.stwidgets.Settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.R;

/**
 * This screen is reachable only when AppSettings.developerEnabled is true, because
 * MainMenuFragment removes the "developer" entry otherwise.
 */
public class DeveloperPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // Load the preferences from XML
        addPreferencesFromResource(R.xml.pref_developer);

        // Bind the reset trial timer preference
        final Preference resetTrialPreference = findPreference("reset_trial");
        final TrialManager trialManager = new TrialManager(getActivity());

        // Set the default summary to tap to reset the trial
        resetTrialPreference.setSummary("Tap to reset");

        // Setup the onClick listener to reset the trial timer
        resetTrialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reset the trial
                trialManager.resetTrial();

                // Update the summary and return
                preference.setSummary("7 days remaining");
                // Returning false lets the preference also run its default click handling.
                return false;
            }
        });

        // Bind the oAuth preference
        final Preference oAuthTokenPreference = findPreference("oauth_token");
        oAuthTokenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copy the OAuth token to the clipboard
                Context context = getActivity();

                // The token is read from the "PREFS" file, not the default shared preferences.
                // When no token is stored, an empty string is copied.
                SharedPreferences preferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                String authToken = preferences.getString("access_token","");

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("HomeDash Cloud Messaging Diagnostics", authToken);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "OAuth token copied to clipboard.", Toast.LENGTH_LONG).show();
                return true;
            }
        });


    }
}

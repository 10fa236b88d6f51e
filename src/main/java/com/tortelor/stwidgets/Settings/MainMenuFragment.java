package com.tortelor.stwidgets.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.OAuthActivity;
import com.tortelor.stwidgets.OAuthUpgradeActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;

import timber.log.Timber;

/**
 * Root settings menu. Sub-screens replace it in R.id.container with a back stack entry, which
 * SettingsActivity.navigateUp pops one at a time.
 */
public class MainMenuFragment extends PreferenceFragmentCompat {

    private void setupPreferences(){
        // Load the preferences from XML
        addPreferencesFromResource(R.xml.pref_main_menu);

        // Tell the Pref fragment to update the things count
        setupAuthThingsPreference();

        // See if we should display the missed things upgrades button
        setupMissedSubscriptionsPreference();

        // See if we should display the 'ignore battery optimization' button
        setupBatteryPreference();

        // Hide the developer options category unless we've unlocked it
        if(!AppSettings.getInstance(getActivity()).developerEnabled) {
            // The developer entry appears only once AppSettings.developerEnabled is set.
            getPreferenceScreen().removePreference(findPreference("developer"));
        }

        // Hide the quick settings tile preference for old Android versions
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Quick settings tiles require API 24, so the entry is hidden below it.
            getPreferenceScreen().removePreference(findPreference("quicksettings_tile"));
        }
    }

    @Override
    public void onStart() {
        // This runs on every start so the entry disappears once the stored JSON is empty. After
        // removal findPreference returns null, and later calls do nothing.
        super.onStart();

        // See if we should display the missed things upgrades button
        setupMissedSubscriptionsPreference();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setupPreferences();
    }

    /**
     * These setters do nothing if auth_things is not on the current screen.
     */
    public void setAuthThingsEnabled(boolean enabled){
        Preference authThings = findPreference("auth_things");
        if (authThings != null){authThings.setEnabled(enabled);}
    }

    public void setAuthThingsSummary(String summary){
        Preference authThings = findPreference("auth_things");
        if (authThings != null){authThings.setSummary(summary);}
    }

    private void setupAuthThingsPreference() {
        Preference authThings = findPreference("auth_things");
        final ThingsHelper thingsHelper = new ThingsHelper(getActivity());
        // Get the current count of things
        int thingCount = thingsHelper.getAllThings(true).size();
        if (thingCount == 0){authThings.setSummary(Html.fromHtml("<font color='#FF0000'>Tap to authorize access to your Things.</font>"));}else{
            SpannableString ss = new SpannableString(thingCount + " things authorized. Tap to authorize more.");
            authThings.setSummary(ss);
        }
        // This click is handled here by starting OAuthActivity. onPreferenceTreeClick deliberately
        // adds no fragment for auth_things.
        authThings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                Timber.tag("PreferenceMenu").d("Selected Authorize Things from Preference Menu");
                Intent intent = new Intent(getActivity(), OAuthActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void setupBatteryPreference() {
        Context context = getContext();
        // If the context is NULL, the activity was probably destroyed.
        if(context == null) {
            Timber.tag("PreferenceMenu").e("Context was NULL when trying to setup battery alert preference");
            return;
        }

        // Get a reference to the "Ignore Battery Optimization" Preference
        final Preference batteryOptimization = getPreferenceScreen().findPreference("battery");

        // Exemption from battery optimization exists only from API 23 (M).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Test if battery optimization is currently being applied to this app
            if(TaskerBatteryHelper.isBatteryOptimizationIgnored(context)) {

                // Already being ignored. No need to allow the user to prompt again.
                Timber.tag("PreferenceMenu").v("Battery optimization is already being ignored. Hiding preference.");
                getPreferenceScreen().removePreference(batteryOptimization);

            } else {
                // Currently optimized, display button to request permission again
                Timber.tag("PreferenceMenu").v("Battery optimization is being applied to HomeDash. Showing preference to request ignore battery optimization.");
                batteryOptimization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        // Request code 16 must match onActivityResult below. The result arrives
                        // through SettingsActivity.onActivityResult, which forwards it to the
                        // fragment in the container.
                        TaskerBatteryHelper.requestBatteryExemptionForResult(context, 16);
                    return true;
                    }
                });
            }
        } else {
            // This preference doesn't apply to API versions below M
            Timber.tag("PreferenceMenu").v("Battery optimization does not apply to OS API %d. Hiding preference.", Build.VERSION.SDK_INT);
            getPreferenceScreen().removePreference(batteryOptimization);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 16) {
            Timber.tag("PreferenceMenu").d("Received response from battery optimization prompt. Attempting to setup battery preference again.");
            // Running the setup again hides the preference once the exemption has been granted.
            setupBatteryPreference();
        }
    }

    private void setupMissedSubscriptionsPreference() {
        Preference missedSubscriptions = findPreference("migration_missed_subscriptions_completion");
        if(missedSubscriptions != null) {
            missedSubscriptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    Intent intent = new Intent(getActivity(), OAuthUpgradeActivity.class);
                    startActivity(intent);
                    return false;
                }
            });

            Context context = getActivity();
            SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Check if there are any missed items in the migration process
            String missedSubscriptionsJson = defSharedPref.getString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", null);

            // The entry is hidden when the stored JSON is null or empty.
            if(missedSubscriptionsJson == null || missedSubscriptionsJson.equals("")) {
                getPreferenceScreen().removePreference(missedSubscriptions);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Keys without a case leave nextFragment null, so no fragment is swapped and only the
        // default handling runs.
        Fragment nextFragment = null;

        // Determine if the next fragment must be swapped
        switch (preference.getKey())
        {
            case "general":
                nextFragment = new GeneralPreferencesFragment();
                break;
            case "widgets":
                nextFragment = new WidgetSettingsFragment();
                break;
            case "manage_push_events":
                nextFragment = new ManagePushEventsFragment();
                break;
            case "auth_things":
                // Use the default intent interaction instead
                break;
            case "advanced":
                nextFragment = new AdvancedPreferencesFragment();
                break;
            case "developer":
                nextFragment = new DeveloperPreferencesFragment();
                break;
            case "support":
                nextFragment = new SupportFragment();
                break;
            case "quicksettings_tile":
                nextFragment = new TileSettingsFragment();
                break;
            default:
                break;
        }

        // Once the next fragment is determined for the selected Preference,
        // Swap it into the view
        if (nextFragment != null)
        {
            // The fragment manager is null when detached, and the click then swaps nothing.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null){
                FragmentTransaction transaction =  fragmentManager.beginTransaction();

                // Set the custom anim elements
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_left);

                // Display this in place of the container
                transaction.replace(R.id.container, nextFragment);

                // Add to the back stack so we can navigate back to the container
                transaction.addToBackStack(null);

                // Submit the transaction to begin display
                transaction.commit();
            }
        }

        Timber.tag("PreferenceMenu").log(Log.DEBUG, "Clicked: " + preference.getTitle() + " in Preference Menu");
        return super.onPreferenceTreeClick(preference);

    }
}

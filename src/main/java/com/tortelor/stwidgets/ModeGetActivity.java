/*
 * Configures a Tasker action that reads the current mode, optionally for a chosen location, and
 * returns it to the host as a plugin bundle. onCreate applies the theme, restores a saved location
 * ID from the host bundle and fills the location spinner, whose listener tracks selectedLocation.
 * Saving passes the trial check. Then returnResult builds the bundle, blurb, timeout request and
 * variable list, and finishes.
 */
package com.tortelor.stwidgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class ModeGetActivity extends AppCompatActivity {

    private TextView locationLabel;
    private Spinner locationSpinner;

    private DeviceKey selectedLocation;
    private List<DeviceKey> locations;
    /**
     * Saved location ID from the host bundle; populateLocations uses it to preselect, so
     * restoreTaskerBundle has to run first.
     */
    private String locationId;

    /**
     * The spinner and label are shown only with more than one location; with a single location
     * nothing is shown or preselected, and selectedLocation depends on the listener alone.
     */
    private void populateLocations() {
        EntryRepository helper = new EntryRepository(this);
        locations = helper.loadEntries();

        ArrayAdapter<DeviceKey> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(dataAdapter);

        if (locations.size() > 1) {
            // Only show the location if we have more than one
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            if (locationId != null && !locationId.isEmpty()) {
                // Try to select the location in bundle
                DeviceKey location = helper.findEntryByNetworkId(locationId);
                if (location != null) {
                    // Let's assume location found is unique
                    int spinnerPosition = dataAdapter.getPosition(location);
                    locationSpinner.setSelection(spinnerPosition);
                }
            }
        }
    }

    private void returnResult() {
        Bundle bundle = new Bundle();
        // fire_action is fixed at 2 for this activity and is stored with the location ID, which is
        // empty when nothing was selected.
        bundle.putInt("fire_action", 2);
        bundle.putString("locationID",
                selectedLocation == null ? "" : selectedLocation.networkId);

        Intent returnIntent = new Intent();

        // With a location selected, the blurb is the string resource, a blank line and the
        // location name; without one it is the resource text alone.
        String blurb = getString(R.string.mode_get_blurb);
        returnIntent.putExtra(
                "com.twofortyfouram.locale.intent.extra.BLURB",
                (selectedLocation != null
                        ? blurb + "\n\n" + "Selected Location: " + selectedLocation.name + "\n"
                        : blurb)
        );

        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        // When the host accepts a timeout, 15000 is requested. Otherwise the user is told to use a
        // compatible host, and the result is still returned.
        if (TaskerIntents.TaskerVariables.supportsTimeout(getIntent().getExtras())) {
            TaskerIntents.TaskerVariables.requestTimeout(returnIntent, 15000);
        } else {
            UiHelper.showNotification(this, getString(R.string.use_tasker_compatible));
        }

        // %st_mode and the %st_modes() array are advertised only when the host extras say relevant
        // variables are supported.
        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) {
            TaskerIntents.addRelevantVariables(returnIntent,
                    new String[] {
                            "%st_mode" + "\n" +
                                    "Current Mode" + "\n" +
                                    "Currently active mode",
                            "%st_modes()" + "\n" +
                                    "Available Modes" + "\n" +
                                    "Array of the available modes",
                    });
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void restoreTaskerBundle(Bundle bundle) {
        locationId = bundle.getString("locationID");
    }

    /**
     * Returns at once if the Tasker plugin trial check gives true; otherwise only through the
     * callback, if the check invokes it. Both paths show the battery optimization notice first.
     */
    public void btnSaveClicked(View v) {
        TrialManager trialManager = new TrialManager(this);
        ResultListener callback = new ResultListener() {
            @Override
            public void onResult(Object result) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
                returnResult();
            }
        };

        if (trialManager.checkAccessWithCallback(WidgetKind.TASKER_PLUGINS, callback)) {
            TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            returnResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load Theme Preference
        AppSettings config = AppSettings.getInstance(this);
        // The theme goes in before super.onCreate and setContentView so the inflated views use it.
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(config.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_get);

        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        Intent intent = getIntent();

        if (intent != null && getIntent().getExtras() != null) {
            // Retrieve the parcelable bundle
            Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

            // Make sure the bundle is valid
            if (bundle != null) {
                // Retrieve values
                restoreTaskerBundle(bundle);
            }
        }

        // Registered before populateLocations binds the adapter, so no later selection is missed.
        locationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                Timber.tag("Shortcut Config").d("Selected location: " + pos + ", " + String.valueOf(locations.get(pos)));
                selectedLocation = locations.get(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        populateLocations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

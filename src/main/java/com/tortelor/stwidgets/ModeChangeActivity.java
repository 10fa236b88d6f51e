/*
 * Lets the user pick a location for a Tasker state or event plugin that reacts to mode changes,
 * and returns the choice to the host as a plugin bundle plus a readable blurb. onCreate applies
 * the theme and decides from the launching action whether it is configuring an event or a state.
 * It then reads any previously saved location ID and fills the location spinner, whose listener
 * keeps selectedLocation current. Saving goes through the trial check and then returnResult, which
 * packs the bundle and finishes the activity.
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
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class ModeChangeActivity extends AppCompatActivity {

    private TextView locationLabel;
    private Spinner locationSpinner;

    /**
     * Set only by the spinner listener; while it is still null, an empty location ID is saved.
     */
    private DeviceKey selectedLocation;
    private List<DeviceKey> locations;
    /**
     * Location ID restored from the host's saved bundle; populateLocations reads it to preselect
     * the spinner, so it has to be set before that call.
     */
    private String locationId;

    /**
     * True only when launched with the Tasker edit-event action; any other action keeps false, and
     * the result is saved as a state plugin.
     */
    private boolean isEvent = false;

    /**
     * Loads the stored locations and binds them to the spinner. The spinner and its label are made
     * visible only for two or more locations; with one or none they are left as the layout has
     * them, and no preselection is tried.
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

    /**
     * Packs the isEvent flag and the location ID into the plugin bundle and builds the blurb; a
     * location named Home yields the mode-change line, then "Location: Home". Relevant variables
     * are advertised only when the launching extras say the host supports them. The activity
     * finishes here, so this must be the last step of saving.
     */
    private void returnResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEvent",isEvent);
        bundle.putString("locationID",
                selectedLocation == null ? "" : selectedLocation.networkId);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(
                "com.twofortyfouram.locale.intent.extra.BLURB",
                (selectedLocation != null
                        ? "Active for ALL Mode Changes" + "\n" + "Location: " + selectedLocation.name + "\n"
                        : "Active for ALL Mode Changes" + "\n")
        );

        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) {
            TaskerIntents.addRelevantVariables(returnIntent,
                    new String[] {
                            "%st_mode" + "\n" +
                                    "Active Mode" + "\n" +
                                    "The currently active mode",
                            "%st_location_name" + "\n" +
                                    "Location Name" + "\n" +
                                    "Name of the location that the thing is associated with (eg. 'Home')",
                            "%st_location_id" + "\n" +
                                    "Location ID" + "\n" +
                                    "ID of the location that the thing is associated with (GUID)"
                    });
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void restoreTaskerBundle(Bundle bundle) {
        locationId = bundle.getString("locationID");
    }

    /**
     * When the Tasker plugin trial check returns true, the result is built at once; otherwise it
     * is built only if the check later calls the callback's onResult. Both paths show the battery
     * notice before returning the result.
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
        // The theme is applied before super.onCreate and setContentView so the inflated views are
        // styled with it.
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(config.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_change);

        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        String action = getIntent().getAction();

        if (action != null && action.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            // Tasker action for a State
            isEvent = false;
        } else if (action != null && action.contentEquals("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")) {
            // Tasker action for an Event
            isEvent = true;
        }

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

        // Registered before populateLocations binds the adapter, so no selection made after
        // binding is missed.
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
            // The settings item is consumed without any action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

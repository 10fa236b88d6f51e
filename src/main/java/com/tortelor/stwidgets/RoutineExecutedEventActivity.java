/*
 * Configures a Tasker plugin condition or event tied to routine executions, with an optional
 * location filter. onCreate applies the theme, records from the intent action whether it is an
 * event, restores a saved location ID, registers the location listener and fills the spinner.
 * Saving goes through an access check; when it passes at once, or when the callback fires later,
 * the result bundle is built with isEvent and the chosen location, and Tasker hosts are told which
 * variables it provides.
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

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class RoutineExecutedEventActivity extends AppCompatActivity {
    private TextView locationLabel;
    private Spinner locationSpinner;
    private DeviceKey selectedLocation;
    private List<DeviceKey> locations;
    private String locationId;
    /**
     * Set to true only for the event-editing action; the plugin edit action and any other action
     * leave it false.
     */
    private boolean isEvent = false;

    /**
     * Fills the spinner from the stored entries and only shows it, with any saved location
     * preselected, when there is more than one location.
     */
    private void populateLocations() {
        EntryRepository locationsHelper = new EntryRepository(this);
        locations = locationsHelper.loadEntries();
        ArrayAdapter<DeviceKey> sitesAdapter = new ArrayAdapter<DeviceKey>(
                this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        sitesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(sitesAdapter);

        // Only display the location selector if there are multiple locations
        if (locations.size() > 1) {
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            if (locationId != null && !locationId.isEmpty()) {
                DeviceKey findMatchingSite = locationsHelper.findEntryByNetworkId(locationId);
                if (findMatchingSite != null) {
                    int pos = sitesAdapter.getPosition(findMatchingSite);
                    locationSpinner.setSelection(pos);
                }
            }
        }
    }
    private void setResultAndFinish() {
        // Build bundle
        Bundle data = new Bundle();
        data.putBoolean("isEvent", isEvent);
        // An empty string is stored when no location has been picked.
        if (selectedLocation == null)
            data.putString("locationID", "");
        else
            data.putString("locationID", selectedLocation.networkId);

        Intent i = new Intent();
        // always include Tasker info
        String blurb = "Active for ALL Routine Executions" + "\n" +
                (selectedLocation != null ? "Location: " + selectedLocation.name + "\n" : "");
        i.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", data);
        // Variables are declared only when the caller's extras show support; each entry holds
        // variable name, label and description separated by newlines.
        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) { // declare the provided variables, only for Tasker hosts
            String taskerVars[] = {"%st_routine\nRoutine Name\nThe name of the recently executed routine",
                    "%st_location_name\nLocation Name\nName of the location that the thing is associated with (eg. 'Home')",
                    "%st_location_id\nLocation ID\nID of the location that the thing is associated with (GUID)"};
            TaskerIntents.addRelevantVariables(i, taskerVars);
        }

        setResult(RESULT_OK, i);

        // Finish
        finish(); // Bye!
    }
    private void readTaskerBundle(Bundle bundle) {
        locationId = bundle.getString("locationID");
    }
    public void btnSaveClicked(View view) {

        // Called when access is granted after the immediate check, and does the same work as the
        // direct path below.
        ResultListener callBack = new ResultListener() {
            @Override
            public void onResult(Object result) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());

                setResultAndFinish();
            }
        };
        // A true result means access was granted immediately, so the result is set here without
        // waiting for the callback.
        if (new TrialManager(this).checkAccessWithCallback(WidgetKind.TASKER_PLUGINS, callBack)) {
            TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());

            setResultAndFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(settings.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routine_executed);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        String intentAction = getIntent().getAction();
        if (intentAction != null && intentAction.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            isEvent = false; // the configuration of a Plugin
        } else if (intentAction != null && intentAction.contentEquals("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")) {
            isEvent = true; // the configuration of an Event
        }

        // Get the restored bundle, if available (from Tasker as a Plugin) to restore the configuration
        Intent intentThis = getIntent();
        if ((getIntent() != null) && (getIntent().getExtras()) != null) {
            Bundle localeBundle = intentThis.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (localeBundle != null) {
                // readTaskerBundle to allow configuring tasker widget
                readTaskerBundle(localeBundle);
            }
        }
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Timber.tag("Shortcut Config").d("Selected location: " + position + ", " + locations.get(position));
                selectedLocation = locations.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Runs after the saved location ID is read so the matching entry can be preselected.
        populateLocations();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so no items of its own appear.
        return true;
    }
}

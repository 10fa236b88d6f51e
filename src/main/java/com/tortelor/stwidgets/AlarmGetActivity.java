/*
 * Configuration screen for a plugin host action that reads the alarm status of a chosen location.
 * It restores a location id from any saved bundle, fills the location spinner and tracks the
 * selection through its listener. On save it passes the trial access check and returns a result
 * intent carrying a fixed fire action value, the location id, a summary, a timeout request and the
 * one variable the action provides.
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
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class AlarmGetActivity extends AppCompatActivity {
    private TextView locationLabel;
    private Spinner locationSpinner;
    private List<DeviceKey> locations;
    /**
     * Used only to preselect the spinner; selectedLocation, set by the spinner listener, is what
     * gets saved.
     */
    private String locationId;
    private DeviceKey selectedLocation;

    private void loadLocations() {
        EntryRepository entryRepo = new EntryRepository(this);
        locations = entryRepo.loadEntries();

        // Set the locations to the dropdown list
        ArrayAdapter<DeviceKey> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                locations);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        // With zero or one saved locations the label and spinner keep their layout visibility and
        // no saved location is preselected.
        if(locations.size() > 1) {
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            // Try to select the existing location
            if(locationId != null && !locationId.isEmpty()){
                DeviceKey savedEntry = entryRepo.findEntryByNetworkId(locationId);
                if (savedEntry != null) {
                    // The position comes from the adapter so it lines up with the spinner rows
                    // built from the same list.
                    int savedEntryIndex = adapter.getPosition(savedEntry);
                    locationSpinner.setSelection(savedEntryIndex);
                }
            }
        }
    }

    /**
     * Build the bundle and send it to Tasker
     */
    private void finishWithResult(){
        Bundle taskerBundle = new Bundle();
        // The value is constant on every save; the location id falls back to the empty string when
        // nothing was selected.
        taskerBundle.putInt("fire_action", 3);
        taskerBundle.putString("locationID", selectedLocation == null ? "" : selectedLocation.networkId);

        Intent taskerData = new Intent();
        // Add the Blurb
        String blurb = getString(R.string.shm_get_blurb);
        if(selectedLocation != null) {
            blurb += "\n\nSelected Location: " + selectedLocation.name + "\n";
        }
        taskerData.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

        // Add the bundle
        taskerData.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", taskerBundle);

        // Requests a timeout of 15000 ms when the host's extras show support; otherwise the user
        // is notified, but the result is still returned below.
        if(TaskerIntents.TaskerVariables.supportsTimeout(getIntent().getExtras())) {
            TaskerIntents.TaskerVariables.requestTimeout(taskerData, 15000); // 15 sec max
        } else {
            // Tell the user a Tasker-compatible host is needed
            UiHelper.showNotification(this, getString(R.string.use_tasker_compatible));
        }

        // Declares the status variable only when the calling extras show the host supports
        // declared variables.
        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) {
            TaskerIntents.addRelevantVariables(taskerData, new String[]{
                    "%st_shm\nSHM Status\nThe status of Smart Home Monitor",
            });
        }

        setResult(RESULT_OK, taskerData);
        finish();
    }

    private void readTaskerBundle(Bundle extras){
        // Only the location id is restored; fire_action is rebuilt on every save.
        locationId= extras.getString("locationID");
    }

    /**
     * Form submission
     */
    public void btnSaveClicked(View view) {
        // Confirm access then return
        ResultListener callback = new ResultListener() {
            @Override
            public void onResult(Object result) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
                finishWithResult();
            }
        };

        TrialManager trialManager = new TrialManager(this);
        // When access is granted at once the result is returned here; the callback above repeats
        // the same two steps for when TrialManager invokes it.
        if (trialManager.checkAccessWithCallback(WidgetKind.TASKER_PLUGINS, callback)) {
            TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            finishWithResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings appSettings = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        themeApplier.setThemeAndApply(appSettings.getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_get);

        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        // Read the tasker bundle for any set data
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle taskerBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (taskerBundle != null) {
                readTaskerBundle(taskerBundle);
            }
        }

        // Registered before loadLocations so it is in place when the adapter and any saved
        // selection are set.
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Timber.tag("Shortcut Config")
                        .d("Selected location: " + position + ", " + locations.get(position));

                selectedLocation = locations.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        // Finish the form
        loadLocations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

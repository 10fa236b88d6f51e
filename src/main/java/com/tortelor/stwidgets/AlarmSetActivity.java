/*
 * Configuration screen that builds either a home screen shortcut or a plugin host setting that
 * sets the alarm status of a location, and can also configure a Quick Settings tile. onCreate
 * fixes the status options, picks the mode from the intent action, restores status, variable mode
 * and location from a saved bundle, then wires and fills both spinners. The menu switches between
 * choosing a status from the spinner and typing free text the host may replace. Saving runs the
 * trial access check and then createResult, which packs the choices into a bundle for
 * ToggleThingActivity.
 */
package com.tortelor.stwidgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.tortelor.stwidgets.model.StatusOption;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * An activity used to create a shortcut that sets the state of the alarm system
 */
public class AlarmSetActivity extends AppCompatActivity {
    /**
     * Becomes TASKER_PLUGINS only for the edit-setting action; it decides the shortcut extras in
     * createResult, the battery notice on save, the access kind checked and the visibility of the
     * variable-mode menu item.
     */
    private WidgetKind mode = WidgetKind.WIDGETS;
    /**
     * Set only for the tile-configure action, and then the tile id is added to the bundle.
     */
    private Boolean isTileMode = false;
    /**
     * Toggled by the menu and restored from a saved bundle; it decides whether the status comes
     * from statusInput or statusSpinner.
     */
    private Boolean isVariableMode = false;
    private TextView locationLabel;
    private Spinner locationSpinner;
    private Spinner statusSpinner;
    private EditText statusInput;
    private EditText shortcutNameInput;
    private List<DeviceKey> locations;
    private List<StatusOption> statusOptions;
    private DeviceKey selectedLocation;
    /**
     * Restored by readTaskerBundle from a saved status and then used by loadStatusOptions to
     * preselect the spinner.
     */
    private StatusOption selectedStatus = null;

    /**
     * Stays -1 unless read from a tile-configure intent, which also falls back to -1 when the
     * extra is absent.
     */
    private int tileId = -1;

    private String locationId = null;

    /**
     * Creates the result to either add the shortcut to the system, or send it to Tasker
     */
    private void createResult() {
        // The same bundle goes into this intent and into the result; it targets
        // ToggleThingActivity and is launched without history.
        Intent bypassIntent = new Intent(this, ToggleThingActivity.class);
        bypassIntent.setAction(Intent.ACTION_MAIN);
        String shm_status;
        String name;

        // In variable mode the typed text is both status and display name, so a typed %mystatus
        // shows as SHM Status: %mystatus; otherwise the Armed Away option gives status away and
        // name Armed Away.
        if(isVariableMode) {
            shm_status = statusInput.getText().toString();
            name = shm_status;
        } else {
            StatusOption statusOption = (StatusOption) statusSpinner.getSelectedItem();
            shm_status = statusOption.status;
            name = statusOption.label;
        }

        Bundle data = new Bundle();
        data.putString("shm_status", shm_status);
        data.putBoolean("isTaskerVariableMode", isVariableMode);
        data.putString("locationID", selectedLocation == null ? "" : selectedLocation.networkId);
        if (isTileMode){
            // Add the tile ID if we're in Quick Settings
            data.putInt("tileID", tileId);
        }

        bypassIntent.putExtras(data);
        bypassIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Set the Tasker Variables in the bundle
        if(isVariableMode && TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
            TaskerIntents.TaskerVariables.setVariableReplaceKeys(data, new String[]{"shm_status"});
        }

        // Add the actual shortcut if in Widget mode
        Intent localIntent = new Intent();
        // Shortcut extras are added only in widget mode; the summary and bundle extras below are
        // added in every mode.
        if (mode == WidgetKind.WIDGETS) {
            String shortcutName = shortcutNameInput.getText().toString();
            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shm);
            localIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            localIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            localIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, bypassIntent);
        }

        // Add the Blurb
        String blurb = (selectedLocation != null ? "Location: " + selectedLocation.name + "\n" : "") + "SHM Status: " + name;
        localIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

        // Add the bundle
        localIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", data);

        setResult(RESULT_OK, localIntent);
        finish();
    }

    private void loadLocations() {
        EntryRepository entryRepo = new EntryRepository(this);
        locations = entryRepo.loadEntries();

        // Set the locations to the dropdown list
        ArrayAdapter<DeviceKey> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                locations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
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
                    int savedEntryIndex = adapter.getPosition(savedEntry);
                    locationSpinner.setSelection(savedEntryIndex);
                }
            }
        }
    }

    /**
     * Must run after readTaskerBundle so selectedStatus is already restored; indexOf finds it
     * because readTaskerBundle picks it from this same list.
     */
    private void loadStatusOptions() {
        // Set the status options to the dropdown list
        ArrayAdapter<StatusOption> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                statusOptions);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);

        // Try to select the existing status
        if(selectedStatus != null) {
            int selectedStatusIndex = statusOptions.indexOf(selectedStatus);
            statusSpinner.setSelection(selectedStatusIndex);
        }
    }

    /**
     * @param extras The extras from the original request
     */
    private void readTaskerBundle(Bundle extras){
        // Reads statusOptions and statusInput, so onCreate creates both before calling this.
        String shm_status = extras.getString("shm_status");
        locationId= extras.getString("locationID");
        isVariableMode = extras.getBoolean("isTaskerVariableMode", false);
        Timber.tag("Shortcut Config").d("Tasker bundle received. SHM Status: %s", shm_status);
        if(shm_status != null) {
            // A variable-mode status goes straight into the text field; otherwise it is matched
            // against the option codes.
            if(isVariableMode) {
                statusInput.setText(shm_status);
            } else {
                for (StatusOption statusOption : statusOptions) {
                    if (statusOption.status.contentEquals(shm_status)) {
                        selectedStatus = statusOption;
                    }
                }
                // With no matching option this returns before setInputVisibility, so the spinner
                // shown by the onCreate default stays and it keeps its first option.
                if (selectedStatus == null) {
                    return;
                }
            }
        }
        setInputVisibility(isVariableMode);
    }

    /**
     * Shows exactly one of the free-text field and the status spinner.
     */
    private void setInputVisibility(Boolean isVariableMode) {
        int visibleInput = isVariableMode ? View.VISIBLE : View.GONE;
        int visibleSpinner = isVariableMode ? View.GONE : View.VISIBLE;
        statusInput.setVisibility(visibleInput);
        statusSpinner.setVisibility(visibleSpinner);
    }

    /**
     * Listener that finishes the save once the access check completes
     */
    private final ResultListener saveCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            // The battery notice applies only in plugin mode, matching the direct path in
            // btnSaveClicked.
            if(mode == WidgetKind.TASKER_PLUGINS){
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            }
            createResult();
        }
    };

    /**
     * Form submission
     */
    public void btnSaveClicked(View view) {
        // Confirm access then return
        TrialManager trialManager = new TrialManager(this);
        // Access is checked for the current mode; when granted at once the result is created here,
        // and saveCallback covers the case where TrialManager calls back.
        if (trialManager.checkAccessWithCallback(mode, saveCallback)) {
            if(mode == WidgetKind.TASKER_PLUGINS){
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            }

            createResult();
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

        setContentView(R.layout.activity_alarm_set);

        LinearLayout labelLayout = (LinearLayout) findViewById(R.id.layout_label);
        shortcutNameInput = (EditText) findViewById(R.id.editText);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);
        statusSpinner = (Spinner) findViewById(R.id.spinner_shm);
        statusInput = (EditText) findViewById(R.id.txt_shm);

        // Built before the saved bundle is read, because readTaskerBundle matches the saved status
        // against these codes.
        statusOptions = new ArrayList<>();
        statusOptions.add(new StatusOption("away", "Armed Away"));
        statusOptions.add(new StatusOption("stay", "Armed Home"));
        statusOptions.add(new StatusOption("off", "Disarmed"));

        // Change the activity settings depending on how it is called
        String intentAction = getIntent().getAction();
        // The edit-setting action hides the shortcut name row and switches to plugin mode.
        if(intentAction != null && intentAction.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")){
            labelLayout.setVisibility(View.GONE);
            mode = WidgetKind.TASKER_PLUGINS;
        }

        // Defaults
        setInputVisibility(false);

        // See if we were passed an existing bundle
        // Intent may come from Locale or Tasker
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle taskerBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (taskerBundle != null) {
                readTaskerBundle(taskerBundle);
            }

            // The tile-configure action also hides the name row and records the tile id; it is
            // checked only when the intent has extras.
            if(intentAction != null && intentAction.contentEquals(getString(R.string.EXTRA_QUICKSETTINGS_TILE_CONFIGURE))){
                isTileMode = true;
                tileId = getIntent().getIntExtra("tileID", -1);
                labelLayout.setVisibility(View.GONE);
            }
        }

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

        // Each status pick copies its label into the shortcut name field, replacing any name typed
        // earlier.
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StatusOption statusOption = (StatusOption) statusSpinner.getSelectedItem();
                String name = statusOption.label;
                Timber.tag("Shortcut Config").d("Selected SHM status: " + position + ", " + name);

                shortcutNameInput.setText(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Timber.tag("Shortcut Config").d("Nothing selected for mode");
            }
        });

        // Finish the form
        loadLocations();
        // Called last so that the selectedStatus restored from the bundle can be preselected.
        loadStatusOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mode_trigger, menu);

        MenuItem taskerVariableModeItem = menu.findItem(R.id.tasker_variable_mode);
        if(taskerVariableModeItem != null) {
            // The variable-mode item is shown only in plugin mode.
            taskerVariableModeItem.setVisible(mode.equals(WidgetKind.TASKER_PLUGINS));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.tasker_variable_mode) {
            // Toggle between the status spinner and a free-text Tasker variable
            item.setChecked(isVariableMode = !isVariableMode);
            setInputVisibility(isVariableMode);
        }

        return super.onOptionsItemSelected(item);
    }
}

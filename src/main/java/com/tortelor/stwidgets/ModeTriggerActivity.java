/*
 * Configures a mode to switch to, either as a home-screen shortcut or, when launched with the
 * Tasker edit-setting action, as a Tasker action setting. In both cases the saved bundle holds the
 * mode, whether it is a Tasker variable, the location ID and, for quick-settings tile
 * configuration, the tile ID; the shortcut form launches ToggleThingActivity with it. onCreate
 * loads every mode name, restores a previous bundle, then loads locations. Choosing a location
 * reloads the mode spinner, and choosing a mode prefills the shortcut name. Saving passes the
 * trial check for pluginType, then buildResult finishes with the result.
 */
package com.tortelor.stwidgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class ModeTriggerActivity extends AppCompatActivity {

    private TextView locationLabel;
    private Spinner locationSpinner;
    private Spinner modeSpinner;
    /**
     * modeText holds a Tasker variable name in variable mode; nameText is the shortcut label and
     * is refilled on each mode selection.
     */
    private EditText modeText, nameText;
    private Button saveButton;

    private List<DeviceKey> locations;
    /**
     * Mode names across all locations, loaded in onCreate; used to detect the no-data case and to
     * match a restored mode.
     */
    private List<String> modeNames;

    /**
     * taskerVariableMode decides whether the mode comes from modeText or modeSpinner; the options
     * menu toggles it.
     */
    private Boolean hasTileId = false, taskerVariableMode = false;
    /**
     * Written to the bundle only when hasTileId was set by the tile-configure action; -1 is also
     * the value used when the extra is absent.
     */
    private int tileId = -1;
    private DeviceKey selectedLocation;
    /**
     * Mode name from the restored bundle; loadModes reselects it whenever the mode list is
     * rebuilt.
     */
    private String selectedMode = null;
    private String locationId = null;
    /**
     * Switched to TASKER_PLUGINS only by the edit-setting action; it decides the trial check, the
     * battery notice, the shortcut extras and whether the variable-mode menu item is visible.
     */
    private WidgetKind pluginType = WidgetKind.WIDGETS;

    /**
     * Runs when the trial check resolves through the callback instead of returning true; it
     * mirrors the immediate path in btnSaveClicked.
     */
    private final ResultListener saveCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            if (pluginType == WidgetKind.TASKER_PLUGINS) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            }
            buildResult();
        }
    };

    private void buildResult() {
        Intent shortcutIntent = new Intent(this, ToggleThingActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // If the mode is a tasker variable, store the variable name
        // Otherwise the mode is the one selected in modeSpinner
        String mode = taskerVariableMode ? modeText.getText().toString() : (String) modeSpinner.getSelectedItem();

        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putBoolean("isTaskerVariableMode",taskerVariableMode);
        // An empty location ID is saved when no location was selected.
        bundle.putString("locationID",
                selectedLocation == null ? "" : selectedLocation.networkId);
        if (hasTileId) {
            bundle.putInt("tileID", tileId);
        }

        // The same bundle serves as the shortcut intent's extras and as the plugin bundle below,
        // so ToggleThingActivity and the plugin see the same keys.
        shortcutIntent.putExtras(bundle);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Marks the mode key so a host that supports variable replacement substitutes the
        // variable's value before firing.
        if (taskerVariableMode && TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
            TaskerIntents.TaskerVariables.setVariableReplaceKeys(bundle, new String[]{"mode"});
        }

        Intent resultIntent = new Intent();

        // Shortcut icon, name and launch intent are added only for home-screen shortcuts; the
        // plugin blurb and bundle below are added for both kinds.
        if (pluginType == WidgetKind.WIDGETS) {

            String name = nameText.getText().toString();

            // Put in the metadata for the result intent
            resultIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            this,
                            R.drawable.ic_mode
                    )
            );
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        }

        // Location Home and mode Away give "Location: Home", then "Mode: Away"; without a location
        // only the mode line appears.
        resultIntent.putExtra(
                "com.twofortyfouram.locale.intent.extra.BLURB",
                (selectedLocation != null ? "Location: " + selectedLocation.name + "\n" : "")
                        + "Mode: " + mode
        );
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Binds locations to the spinner. With two or more, the spinner is shown and modes load from
     * its selection listener. With exactly one, that location's modes load directly. With none, no
     * modes are loaded and the mode spinner keeps no adapter.
     */
    private void loadLocations() {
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
        } else if (locations.size() == 1){
            loadModes(locations.get(0));
        }
    }

    /**
     * Rebuilds the mode spinner for one location and enables saving when it has modes or variable
     * mode is on. A restored mode is reselected by its index in this location's list.
     */
    private void loadModes(DeviceKey location) {
        ThingsHelper helper = new ThingsHelper(this);
        List<String> modes = helper.getModeNamesForSite(location, true);

        ArrayAdapter<String> modeDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1, modes);
        modeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeDataAdapter);

        saveButton.setEnabled(taskerVariableMode || modes.size() > 0);

        if (selectedMode != null) {
            int spinnerPosition = modes.indexOf(selectedMode);
            modeSpinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Restores the mode, location ID and variable flag from a previously saved bundle; it runs
     * after the views are found because it writes modeText and calls setVariableMode.
     */
    private void restoreTaskerBundle(Bundle bundle) {
        String selectedModeId = bundle.getString("mode");
        locationId = bundle.getString("locationID");
        taskerVariableMode = bundle.getBoolean("isTaskerVariableMode",false);

        Timber.tag("Shortcut Config").d("Tasker bundle received. Mode: %s", selectedModeId);

        // Retrieve the known mode from the bundle  - it can also be a variable, if a previous variable mode was used
        // and the user switched to known mode
        if (selectedModeId != null) {
            if (taskerVariableMode) {
                // Variable mode
                modeText.setText(selectedModeId);
            } else {
                // onCreate loads modeNames before calling this, so this load is a fallback for an
                // unset list.
                if (modeNames == null) {
                    ThingsHelper helper = new ThingsHelper(this);
                    // Loaded once and kept
                    modeNames = helper.getAllModeNames(true);
                }

                // The loop does not stop at the first match; since matching is by exact name,
                // selectedMode ends up equal to the stored name either way.
                for (String modeName : modeNames) {
                    // NOTE: Modes from multiple locations could have the same name;
                    // the mode is matched by name only.
                    if (modeName.contentEquals(selectedModeId)) {
                        // Restore the selected mode
                        selectedMode = modeName;
                    }
                }

                // Returning here skips setVariableMode, so the view keeps the spinner mode set in
                // onCreate and no mode is preselected.
                if (selectedMode == null) {
                    // The previously saved mode no longer exists
                    return;
                }
            }
        }
        setVariableMode(taskerVariableMode);
    }

    /**
     * Shows either the variable text field or the mode spinner. Save is enabled in variable mode
     * or when the spinner has items; when called from onCreate before any adapter is set, the
     * count is 0, so save stays disabled until loadModes fills the list.
     */
    private void setVariableMode(Boolean isVariable) {
        int modeTextVisibility = isVariable ? View.VISIBLE : View.GONE;
        int modeSpinnerVisibility = isVariable ? View.GONE : View.VISIBLE;

        modeText.setVisibility(modeTextVisibility);
        modeSpinner.setVisibility(modeSpinnerVisibility);
        saveButton.setEnabled(isVariable || modeSpinner.getCount() > 0);
    }

    /**
     * Access is checked for the current pluginType; the battery notice is shown only for Tasker
     * plugins, on both the immediate and the callback paths.
     */
    public void btnSaveClicked(View v) {
        TrialManager trialManager = new TrialManager(this);

        if (trialManager.checkAccessWithCallback(pluginType, saveCallback)) {
            if (pluginType == WidgetKind.TASKER_PLUGINS) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            }
            buildResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load Theme Preference
        AppSettings config = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        // The theme is applied before super.onCreate and setContentView so inflated views pick it
        // up.
        themeApplier.setThemeAndApply(config.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_trigger);

        LinearLayout v = (LinearLayout) findViewById(R.id.layout_main);
        TextView nodataTextView = (TextView) findViewById(R.id.txt_no_data);
        LinearLayout labelLayout = (LinearLayout) findViewById(R.id.layout_label);
        nameText = (EditText) findViewById(R.id.editText);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);
        modeSpinner = (Spinner) findViewById(R.id.spinner_modes);
        modeText = (EditText) findViewById(R.id.txt_mode);
        saveButton = (Button) findViewById(R.id.btn_Save);

        ThingsHelper thingsHelper = new ThingsHelper(this);

        // Get all the mode names
        modeNames = thingsHelper.getAllModeNames(true);

        // Hide the main layout and show the no-data label if no modes are available
        if (modeNames.size() == 0) {
            // With no modes at all, the main layout gives way to the no-data label; the rest of
            // setup still runs.
            v.setVisibility(View.GONE);
            nodataTextView.setVisibility(View.VISIBLE);
        }

        String action = getIntent().getAction();

        if (action != null && action.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            // Tasker settings need no shortcut name, so the name row is hidden.
            labelLayout.setVisibility(View.GONE);
            pluginType = WidgetKind.TASKER_PLUGINS;
        }

        // Starts in spinner mode; restoreTaskerBundle may switch to variable mode.
        setVariableMode(false);


        Intent intent = getIntent();

        if (intent != null && getIntent().getExtras() != null) {
            // Retrieve the bundle
            Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

            // Make sure the bundle is valid
            if (bundle != null) {
                // Restore values from Tasker bundle
                restoreTaskerBundle(bundle);
            }

            // Tile configuration is recognised only when extras are present; the tile ID defaults
            // to -1 and the name row is hidden.
            if (action != null && action.contentEquals(getString(R.string.EXTRA_QUICKSETTINGS_TILE_CONFIGURE))) {
                hasTileId = true;

                tileId = getIntent().getIntExtra("tileID",-1);

                // Hide name layout
                labelLayout.setVisibility(View.GONE);
            }
        }

        locationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                Timber.tag("Shortcut Config").d("Selected location: " + pos + ", " + String.valueOf(locations.get(pos)));
                ModeTriggerActivity.this.selectedLocation = locations.get(pos);

                // Each location change rebuilds the mode list and reselects any restored mode.
                loadModes(locations.get(pos));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                String selectedMode = (String) modeSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected mode: " + pos + ", " + selectedMode);
                // Each mode selection overwrites the shortcut name, including text the user typed.
                nameText.setText(selectedMode);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Timber.tag("Shortcut Config").d("Nothing selected for mode");
            }
        });

        loadLocations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mode_trigger, menu);

        MenuItem variableModeMenuItem = menu.findItem(R.id.tasker_variable_mode);

        if (variableModeMenuItem != null) {
            // The variable-mode toggle is offered only when configuring a Tasker plugin.
            variableModeMenuItem.setVisible(pluginType.equals(WidgetKind.TASKER_PLUGINS));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.tasker_variable_mode) {
            // Flips the flag and mirrors it in the checkbox, then updates the views and the save
            // button.
            item.setChecked(taskerVariableMode = !taskerVariableMode);
            setVariableMode(taskerVariableMode);
        }

        // The toggle still falls through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}

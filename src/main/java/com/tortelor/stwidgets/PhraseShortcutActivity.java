/*
 * Configures an action that runs one routine, returned to the caller either as a home-screen
 * shortcut intent or as a Tasker/Locale plugin result. onCreate applies the theme, loads all
 * routines, works out the caller from the intent action, restores any saved bundle, registers the
 * spinner listeners and only then fills the location list. Picking a location reloads the routine
 * spinner, and picking a routine prefills the shortcut name. Saving passes an access check and
 * then setResultAndFinish, which reads the fields shared with these steps (selected location,
 * variable mode, tile ID, shortcut type).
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class PhraseShortcutActivity extends AppCompatActivity implements ResultListener {
    private TextView locationLabel;
    private Spinner locationSpinner;
    private List<Routine> routines;
    private Spinner phraseSpinner;
    private EditText phraseEditText;
    private EditText shortcutNameField;
    private List<DeviceKey> locations;
    private DeviceKey selectedLocation;
    /**
     * Toggled from the options menu and restored from a saved bundle; when true the free-text
     * field replaces the routine spinner.
     */
    private Boolean isTaskerVariableMode = false;
    private Boolean hasTile = false;
    /**
     * Stays -1 unless the screen was opened to configure a Quick Settings tile, and is only
     * written to the bundle when hasTile is set.
     */
    private int tileID = -1;
    /**
     * Routine matched from a saved bundle's phraseID; loadRoutines uses it to preselect the
     * spinner entry.
     */
    private Routine phraseToEditBundle = null;
    /**
     * Network ID from a saved bundle; loadLocations uses it to preselect the location when more
     * than one exists.
     */
    private String locationIDBundle = null;
    /**
     * Switched to TASKER_PLUGINS when a plugin host opens the screen; it decides whether shortcut
     * extras are built and which help page opens.
     */
    private WidgetKind shortcutType = WidgetKind.WIDGETS;

    /**
     * Builds the result from the current UI state. In variable mode the typed text is both ID and
     * display name, so it need not be a real routine ID. Otherwise saving stops with a warning
     * while the routine spinner has no selected item.
     */
    private void setResultAndFinish() {
        String phraseID, phraseName;
        if (isTaskerVariableMode) {
            // The same typed text fills both fields, for example "%routine" gives ID and name
            // "%routine".
            phraseID = phraseName = phraseEditText.getText().toString();
        }
        else {
            Routine routine = (Routine) phraseSpinner.getSelectedItem();
            if (routine == null) {
                Toast.makeText(this, getString(R.string.warning_fill_in_all_settings), Toast.LENGTH_LONG).show();
                return;
            }
            phraseID = routine.deviceId;
            phraseName = routine.name;
        }

        // Build bundle
        Bundle data = new Bundle();
        data.putString("phraseID", phraseID);
        data.putBoolean("isTaskerVariableMode", isTaskerVariableMode);
        // An empty string, not a missing key, is stored when no location has been picked.
        if (selectedLocation == null)
            data.putString("locationID", "");
        else
            data.putString("locationID", selectedLocation.networkId);

        if (hasTile)
            data.putInt("tileID", tileID);

        // Let Tasker replace variables in the phrase ID if desired
        if (isTaskerVariableMode
                && phraseID.startsWith("%")
                && TaskerIntents.TaskerVariables.supportsVariableReplacement(this))
            TaskerIntents.TaskerVariables.setVariableReplaceKeys(data, new String[]{"phraseID"});

        String shortcutName = shortcutNameField.getText().toString();

        Intent i = new Intent();
        // Only home-screen shortcuts get icon, name and launch intent; a Tasker plugin result
        // carries just the blurb and bundle.
        if (shortcutType == WidgetKind.WIDGETS) {
            // Create Homescreen Shortcut

            // this is the intent that is fired when the shortcut is tapped
            Intent shortcutIntent = new Intent(PhraseShortcutActivity.this, ToggleThingActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtras(data);
            // NO_HISTORY keeps the toggling activity out of the back stack once it leaves the
            // screen.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // Prepare the resulting shortcut intent
            i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(PhraseShortcutActivity.this, R.drawable.ic_phrase));
            // The name comes from the editable field, which selecting a routine prefills but the
            // user may change.
            i.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        }
        // always include Tasker info
        String blurb = (selectedLocation != null ? "Location: " + selectedLocation.name + "\n" : "") +
                "Routine: " + phraseName;
        // For location "Home" and routine "Lights Off" the blurb reads "Location: Home\nRoutine:
        // Lights Off"; with no location only the routine line appears.
        i.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", data);
        setResult(RESULT_OK, i);

        // Finish
        finish(); // Bye!
    }

    /**
     * Fills the location spinner from the stored entries. With more than one location the selector
     * is shown and any saved location preselected, and the spinner listener then loads its
     * routines; with exactly one, routines for it load directly; with none, the routine spinner
     * gets no adapter, so saving in spinner mode stops with the warning.
     */
    private void loadLocations() {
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

            // Check if we have a LocationID (when editing an existing configuration)
            if (locationIDBundle != null && !locationIDBundle.isEmpty()) {
                DeviceKey findMatchingSite = locationsHelper.findEntryByNetworkId(locationIDBundle);
                if (findMatchingSite != null) {
                    // The adapter finds the position through DeviceKey equality against the entry
                    // looked up by network ID.
                    int pos = sitesAdapter.getPosition(findMatchingSite);
                    locationSpinner.setSelection(pos);
                }
            }
        } else if (locations.size() == 1) {
            // Only one location, automatically load the routines available
            loadRoutines(locations.get(0));
        }
    }

    /**
     * Replaces the routine adapter on every location change. Preselection uses indexOf, so
     * Routine equality decides which entry matches the edited routine.
     */
    private void loadRoutines(DeviceKey location) {
        // Builds a fresh list each call, so switching location drops the previous routine choices.
        List<Routine> locationRoutines = new ThingsHelper(this).getPhrasesForSite(location, true);

        ArrayAdapter<Routine> routinesAdapter = new ArrayAdapter<Routine>(
                this, android.R.layout.simple_spinner_item, android.R.id.text1, locationRoutines);
        routinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phraseSpinner.setAdapter(routinesAdapter);

        // Check if we have a routine to edit (when editing an existing configuration)
        if (phraseToEditBundle != null) {
            int pos = locationRoutines.indexOf(phraseToEditBundle);
            phraseSpinner.setSelection(pos);
        }
    }

    /**
     * Restores a saved configuration. In variable mode the text is put back as is; otherwise the
     * routine with a matching deviceId is looked up, and if none matches the method returns before
     * changing the input mode.
     */
    private void readTaskerBundle(Bundle bundle) {
        String phraseBundle = bundle.getString("phraseID");
        locationIDBundle = bundle.getString("locationID");
        isTaskerVariableMode = bundle.getBoolean("isTaskerVariableMode", false);
        Timber.tag("Shortcut Config").d("Tasker bundle received. Routine: %s", phraseBundle);
        if (phraseBundle != null) {
            if (isTaskerVariableMode)
                phraseEditText.setText(phraseBundle);
            else {
                // Find the matching phrase so we can save it for later
                // Load all the phrases
                if (routines == null) {
                    // onCreate loads routines before this runs, so the load here only happens if
                    // that has not occurred.
                    routines = new ThingsHelper(this).getAllPhrases(true);
                }
                // The loop does not break, so with duplicate IDs the last matching routine is
                // kept.
                for (Routine routine : routines) {
                    if (routine.deviceId.contentEquals(phraseBundle))
                        phraseToEditBundle = routine;
                }
                if (phraseToEditBundle == null)
                    return;
            }
        }
        // Shows the input that matches the restored mode, the text field for variable mode and the
        // spinner otherwise.
        setInputMode(isTaskerVariableMode);
    }

    private void setInputMode(boolean taskerVariableMode) {
        int textVisibility = taskerVariableMode ? View.VISIBLE : View.GONE;
        int spinnerVisibility = taskerVariableMode ? View.GONE : View.VISIBLE;
        phraseEditText.setVisibility(textVisibility);
        phraseSpinner.setVisibility(spinnerVisibility);
    }

    public void btnSaveClicked(View view) {
        // Nothing is saved unless the access check for this shortcut type passes.
        if (new TrialManager(this).checkAccess(shortcutType, true)) {
            if (shortcutType == WidgetKind.TASKER_PLUGINS)
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());

            setResultAndFinish();
        }
    }

    @Override
    public void onResult(Object result) {
        // Takes the same path as btnSaveClicked after access is granted, but without repeating the
        // check.
        if (shortcutType == WidgetKind.TASKER_PLUGINS)
            TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());

        setResultAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        AppSettings settings = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(settings.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrase_shortcut);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        TextView noDataMessage = (TextView) findViewById(R.id.txt_no_data);
        LinearLayout labelLayout = (LinearLayout) findViewById(R.id.layout_label);

        shortcutNameField = (EditText) findViewById(R.id.editText);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);
        phraseSpinner = (Spinner) findViewById(R.id.spinner_phrases);
        phraseEditText = findViewById(R.id.txt_phrase);

        // Load all the routines to check if we have any.  If we don't, then prompt the user to add some.
        routines = new ThingsHelper(this).getAllPhrases(true);
        // With no routines the form is hidden and a message shown in its place; setup still
        // continues below.
        if (routines.size() == 0) {
            mainLayout.setVisibility(View.GONE);
            noDataMessage.setVisibility(View.VISIBLE);
        }
        String intentAction = getIntent().getAction();
        // A Locale/Tasker edit action means this configures a plugin, so the shortcut name row is
        // hidden.
        if (intentAction != null && intentAction.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            labelLayout.setVisibility(View.GONE);
            shortcutType = WidgetKind.TASKER_PLUGINS;
        }

        // Set the default input mode
        setInputMode(false);

        // Get the restored bundle, if available (from Tasker as a Plugin or Quick Settings Tile) to restore the widget
        Intent intentThis = getIntent();
        if ((getIntent() != null) && (getIntent().getExtras()) != null) {
            Bundle localeBundle = intentThis.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (localeBundle != null) {
                // readTaskerBundle to allow configuring tasker widget
                readTaskerBundle(localeBundle);
            }
            // A tile configuration also hides the name row and keeps the tile ID so it is stored
            // in the bundle.
            if (intentAction != null && intentAction.contentEquals(getString(R.string.EXTRA_QUICKSETTINGS_TILE_CONFIGURE))) {
                hasTile = true;
                tileID = getIntent().getIntExtra("tileID", -1);
                labelLayout.setVisibility(View.GONE);
            }
        }

        // Register the spinners
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Timber.tag("Shortcut Config").d("Selected location: " + position + ", " + locations.get(position));
                // Each location change resets the routine list through loadRoutines.
                selectedLocation = locations.get(position);
                loadRoutines(locations.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        phraseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Routine selectedRoutine = (Routine) phraseSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected routine: " + position + ", " + selectedRoutine);
                // Any name typed earlier is overwritten whenever a routine is selected, including
                // by the preselection.
                shortcutNameField.setText(selectedRoutine.name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Timber.tag("Shortcut Config").d("Nothing selected for routine");
            }
        });

        // Runs last so the listeners are registered and the saved location and routine are known
        // before preselection.
        loadLocations();
    }

    /**
     * The menu is only inflated when routines exist, and the variable-mode item is only visible
     * for Tasker plugins.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only show menu if there is data
        if (routines.size() > 0) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_phrase_shortcut, menu);

            MenuItem taskerVariableMode = menu.findItem(R.id.tasker_variable_mode);
            if (taskerVariableMode != null)
                taskerVariableMode.setVisible(shortcutType.equals(WidgetKind.TASKER_PLUGINS));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.tasker_variable_mode:
                // Flips the mode, keeps the checkbox in step, and swaps which input is shown.
                isTaskerVariableMode = !isTaskerVariableMode;
                item.setChecked(isTaskerVariableMode);

                setInputMode(isTaskerVariableMode);
                break;
            case R.id.help:
                if (shortcutType == WidgetKind.TASKER_PLUGINS)
                    UiHelper.showWebPage(this, "file:///android_asset/html/help/tasker_plugins.html");
                else
                    UiHelper.showWebPage(this, "file:///android_asset/html/help/widgets.html");
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Edits a plugin setting that names one thing and one attribute, either picked from spinners
 * filled from stored things or typed as free text that may hold host variables. onCreate wires the
 * views, restores any earlier bundle into pending fields, then calls populateLocations. A location
 * selection fills the thing spinner, a thing selection fills the attribute spinner, and each step
 * uses its matching pending value once. The options menu switches between picker mode and
 * typed-variable mode. Saving, gated by the trial check, packs the active mode's values into the
 * result bundle and the blurb returned to the host.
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
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.NamedItem;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ThingAttributeActivity extends AppCompatActivity {

    private Spinner thingSpinner = null, attributeSpinner = null, locationSpinner;
    private TextView filtersHeader = null, filterInstructions = null, locationLabel;
    private EditText thingEdit = null, attributeEdit = null;
    private List<DeviceKey> locations;
    private List<Thing> things;
    /**
     * Thing found in a restored bundle; populateThings selects it once and then sets it back to
     * null.
     */
    private Thing selectedThing = null;
    private DeviceKey selectedLocation;
    /**
     * Location id from a restored bundle, used by populateLocations only when no thing was
     * restored.
     */
    private String pendingLocationId = null;
    /**
     * Attributes from a restored bundle; populateAttributes selects the first one once and then
     * clears this, so later thing changes start at the top of the list.
     */
    private String[] pendingAttributes = null;
    /**
     * True while the typed filter fields are shown instead of the spinners; set from the restored
     * bundle and flipped by the menu item.
     */
    private Boolean taskerVariableMode = false;

    /**
     * Sorts the thing's attribute list in place and shows it; a pending restored attribute is
     * matched case-insensitively by name, so 'switch' finds 'Switch', and then selected.
     */
    private void populateAttributes(Thing thing) {

        Collections.sort(thing.attributeNames);

        ArrayAdapter<NamedItem> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, android.R.id.text1, thing.attributeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        attributeSpinner.setAdapter(adapter);

        if (pendingAttributes != null) {
            if (pendingAttributes.length > 0) {
                String targetName = pendingAttributes[0];
                NamedItem targetItem = null;
                for (NamedItem item : thing.attributeNames) {
                    if (item.name.toUpperCase().contentEquals(targetName.toUpperCase())) {
                        targetItem = item;
                        break;
                    }
                }
                int pos = ((ArrayAdapter) attributeSpinner.getAdapter()).getPosition(targetItem);
                attributeSpinner.setSelection(pos);
            }

            // Cleared even when the array was empty, so the restore happens at most once.
            pendingAttributes = null;
        }

    }

    /**
     * Loads the stored locations and shows the spinner and its label only when there are two or
     * more; with exactly one, the thing list is filled from it directly, and with several the
     * location listener fills it when the spinner reports a selection.
     */
    private void populateLocations() {
        EntryRepository entryHelper = new EntryRepository(this);
        locations = entryHelper.loadEntries();

        ArrayAdapter<DeviceKey> adapter = new ArrayAdapter<DeviceKey>(this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        if (locations.size() > 1) {
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            if (selectedThing != null || pendingLocationId != null) {
                // A restored thing's externalId takes precedence over the saved location id when
                // choosing which location to preselect.
                String targetLocationId = selectedThing != null ? selectedThing.externalId : pendingLocationId;
                DeviceKey deviceKey = entryHelper.findEntryByNetworkId(targetLocationId);
                int pos = locations.indexOf(deviceKey);
                locationSpinner.setSelection(pos);
            }
        } else if (locations.size() == 1) {
            populateThings(locations.get(0));
        }
    }

    /**
     * Replaces the thing spinner's list with the things for the given location, then reselects a
     * restored thing by its position in the new list.
     */
    private void populateThings(DeviceKey siteInfo) {
        ThingsHelper thingsHelper = new ThingsHelper(this);
        things = thingsHelper.getThingsForSite(siteInfo, true);

        ArrayAdapter<Thing> adapter = new ArrayAdapter<Thing>(this, android.R.layout.simple_spinner_item, android.R.id.text1, things);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thingSpinner.setAdapter(adapter);

        if (selectedThing != null) {
            int pos = ((ArrayAdapter) thingSpinner.getAdapter()).getPosition(selectedThing);
            thingSpinner.setSelection(pos);
            // Cleared so that choosing another location later doesn't try to reselect it.
            selectedThing = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // apply theme
        AppSettings settings = AppSettings.getInstance(this);
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(settings.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thing_attribute);

        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        thingSpinner = (Spinner) findViewById(R.id.spinner_things);
        attributeSpinner = (Spinner) findViewById(R.id.spinner_attributes);
        filtersHeader = (TextView) findViewById(R.id.txt_filters_header);
        filterInstructions = (TextView) findViewById(R.id.txt_filter_instructions);
        thingEdit = (EditText) findViewById(R.id.txt_thing);
        attributeEdit = (EditText) findViewById(R.id.txt_attribute);

        ThingsHelper helper = new ThingsHelper(this);
        // This full list serves the empty check, the menu and the restore lookup; populateThings
        // later replaces it with one location's things.
        things = helper.getAllThings(true);
        Collections.sort(things, ThingsHelper.byLabel);

        // With no things stored, the whole form is hidden and the no-data message is shown in its
        // place.
        if (things.size() == 0) {
            LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layout_main);
            TextView txtNoData = (TextView) findViewById(R.id.txt_no_data);
            layoutMain.setVisibility(View.GONE);
            txtNoData.setVisibility(View.VISIBLE);
        }

        // Starts in picker mode; restoreFromBundle may switch to typed mode.
        setFilterVisibility(false);

        // Restoring runs before the listeners are attached and before populateLocations, so the
        // pending fields are already set when the spinners fill.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getBundleExtra(
                        "com.twofortyfouram.locale.intent.extra.BUNDLE");

                if (bundle != null) {
                    restoreFromBundle(bundle);
                }
            }
        }

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Timber.tag("Shortcut Config").d("Selected location: " + i + ", " + locations.get(i));
                selectedLocation = locations.get(i);
                populateThings(locations.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        thingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A local that hides the field of the same name; the field is left untouched here.
                Thing selectedThing = (Thing) thingSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected thing: " + i + ", " + selectedThing);
                populateAttributes(selectedThing);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Timber.tag("Thing Attribute Config").d("Nothing selected for thing");
            }
        });

        populateLocations();

    }

    /**
     * Reads a bundle written by saveResult. In typed mode it only fills the two text fields; in
     * picker mode it finds the thing by deviceId, keeping the last match, and stores the
     * attributes as pending. If no thing matches, it returns before storing the attributes.
     */
    private void restoreFromBundle(Bundle bundle) {
        String thingID = bundle.getString("thingID");
        String[] attributes = bundle.getStringArray("attributes");
        pendingLocationId = bundle.getString("locationID");
        taskerVariableMode = bundle.getBoolean("isTaskerVariableMode", false);

        Timber.tag("Shortcut Config").d("Tasker bundle received. Attribute(s): " + Arrays.toString(attributes) + " for device: " + thingID);
        if (taskerVariableMode) {
            thingEdit.setText(thingID);
            if (attributes != null && attributes.length > 0) {
                attributeEdit.setText(attributes[0]);
            }
        } else {
            if (thingID != null) {

                if (things == null) {
                    ThingsHelper helper = new ThingsHelper(this);
                    things = helper.getAllThings(true);
                }

                for (Thing thing : things) {
                    if (thing.deviceId.contentEquals(thingID)) {
                        selectedThing = thing;
                    }
                }

                if (selectedThing == null) {
                    return;
                }

                pendingAttributes = attributes;
            }
        }

        setFilterVisibility(taskerVariableMode);
    }

    /**
     * Shows one input style at a time: the typed filters with their header and instructions in
     * typed mode, otherwise the thing and attribute spinners; the location spinner is not touched.
     */
    private void setFilterVisibility(boolean taskerVariableMode) {
        int filterVisibility = taskerVariableMode ? View.VISIBLE : View.GONE;
        int selectVisibility = !taskerVariableMode ? View.VISIBLE : View.GONE;

        filtersHeader.setVisibility(filterVisibility);
        filterInstructions.setVisibility(filterVisibility);
        thingEdit.setVisibility(filterVisibility);
        attributeEdit.setVisibility(filterVisibility);

        thingSpinner.setVisibility(selectVisibility);
        attributeSpinner.setVisibility(selectVisibility);

    }


    /**
     * Saves at once when the trial check grants access right away; otherwise the listener repeats
     * the battery notice and the save when its callback fires.
     */
    public void btnSaveClicked(View v) {
        TrialManager trialManager = new TrialManager(this);

        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
                saveResult();
            }
        };

        if (trialManager.checkAccessWithCallback(WidgetKind.TASKER_PLUGINS, listener)) {
            TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
            saveResult();
        }
    }

    /**
     * Builds the returned bundle and blurb from whichever mode is active at save time. In selection
     * mode, saving stops with a warning while either spinner has no selected item.
     */
    private void saveResult() {
        String thingId = "";
        String thingName = "";
        String attrName = "";
        String[] attrNames = null;

        if (taskerVariableMode) {
            thingId = thingEdit.getText().toString();
            thingName = thingId;
            attrNames = new String[]{attributeEdit.getText().toString()};
            // An empty typed attribute is stored as an empty string but shown as ALL in the blurb.
            attrName = attrNames[0].contentEquals("") ? "ALL" : attrNames[0];
        } else {
            Thing selectedThing = (Thing) thingSpinner.getSelectedItem();
            // Picker mode needs both a thing and an attribute selected; otherwise it warns and
            // keeps the screen open.
            if (selectedThing == null || attributeSpinner.getSelectedItem() == null) {
                Toast.makeText(this, getString(R.string.warning_fill_in_all_settings), Toast.LENGTH_LONG).show();
                return;
            }
            thingId = selectedThing.deviceId;
            thingName = selectedThing.name;

            NamedItem selectedAttribute = (NamedItem) attributeSpinner.getSelectedItem();
            attrNames = new String[]{selectedAttribute.name};
            attrName = attrNames[0];
        }

        String locationId = null;
        String locationName = null;

        // With no location chosen, the bundle carries a null locationID and the blurb leaves out
        // its Location line.
        if (selectedLocation != null) {
            locationId = selectedLocation.networkId;
            locationName = selectedLocation.name;

        }

        Bundle bundle = new Bundle();
        bundle.putString("thingID", thingId);
        bundle.putStringArray("attributes", attrNames);
        bundle.putString("locationID", locationId);
        bundle.putBoolean("isTaskerVariableMode", taskerVariableMode);
        bundle.putInt("fire_action", 1);

        // Only typed mode lists keys for the host to replace: a thing id such as '%dev' adds
        // 'thingID', and an attribute such as '%attr' adds 'attributes'; the list may be empty.
        if (taskerVariableMode) {
            List<String> taskerVars = new ArrayList<>();
            if (thingId.startsWith("%")) {
                taskerVars.add("thingID");
            }

            if (attrNames[0].startsWith("%")) {
                taskerVars.add("attributes");
            }

            if (TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
                TaskerIntents.TaskerVariables.setVariableReplaceKeys(bundle, taskerVars.toArray(new String[taskerVars.size()]));
            }
        }

        Intent ret = new Intent();
        String blurb = getString(taskerVariableMode ? R.string.tasker_thing_multiple_variables : R.string.tasker_event_variables);
        // Example: location Home, thing Lamp and attribute switch give 'Location: Home', 'Thing:
        // Lamp' and 'Attribute: switch' on separate lines, then a blank line and the mode's help
        // text.
        blurb = (locationName != null ? "Location: " + locationName + "\n" : "") + "Thing: " + thingName + "\nAttribute: " + attrName + "\n\n" + blurb;
        ret.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        ret.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        // When the host doesn't report timeout support, the use_tasker_compatible notice is shown
        // instead of requesting a timeout.
        if (TaskerIntents.TaskerVariables.supportsTimeout(getIntent().getExtras())) {
            TaskerIntents.TaskerVariables.requestTimeout(ret, 15000);
        } else {
            UiHelper.showNotification(this, getString(R.string.use_tasker_compatible));
        }

        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) {
            // tell the host which variables this plugin sets
            String val[];
            // Typed mode advertises array variables, picker mode single-value ones.
            if (taskerVariableMode) {
                val = new String[]{
                        "%st_attr_names()\nAttribute Names\nArray of the names of the attributes (eg. 'switch', 'lock')",
                        "%st_attr_values()\nAttribute Values\nArray of the values of the attributes (eg. 'on', 'locked')",
                        "%st_thing_names()\nThing Names\nArray of the names of the things (eg. 'Bedroom Lamp', 'Front Door')",
                        "%st_thing_ids()\nThing IDs\nArray of the IDs of the things (GUIDs)",};
            } else {
                val = new String[]{
                        "%st_attr_name\nAttribute Name\nName of the attribute (eg. 'switch')",
                        "%st_attr_value\nAttribute Value\nValue of the attribute (eg. 'on')",
                        "%st_thing_name\nThing Name\nName of the thing (eg. 'Bedroom Lamp')",
                        "%st_thing_id\nThing ID\nID of the thing (GUID)",};
            }
            TaskerIntents.addRelevantVariables(ret, val);
        }

        // The result is set before finish so the host receives it when the screen closes.
        setResult(RESULT_OK, ret);

        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The mode toggle appears only when at least one thing is stored, matching the hidden form
        // on the no-data screen.
        if (things.size() > 0) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_thing_attribute, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.tasker_variable_mode) {
            // Flips the mode and its check mark together; values entered in the other mode stay in
            // their views but are ignored at save time.
            taskerVariableMode = !taskerVariableMode;
            item.setChecked(taskerVariableMode);
            setFilterVisibility(taskerVariableMode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}

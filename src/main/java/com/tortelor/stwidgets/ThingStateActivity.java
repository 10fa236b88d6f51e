/*
 * Edits a plugin setting or event filter made of free-text thing and attribute values, either of
 * which may be a host variable, plus an optional location. onCreate marks the screen as an event
 * when it was launched with the host's edit-event action. It then restores any earlier bundle into
 * the text fields and the saved location id, and fills the location spinner, which preselects that
 * location. Saving, gated by the trial check, writes the fields into the bundle, flags %-prefixed
 * values for host replacement, and returns the bundle with a summary blurb and the variables it
 * sets.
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

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ThingStateActivity extends AppCompatActivity {

    private EditText thingEdit, attributeEdit;
    private TextView locationLabel;
    /**
     * Location id from a restored bundle; populateLocationSpinner reselects it when present.
     */
    private String savedLocationId;
    private Spinner locationSpinner;
    private List<DeviceKey> locations;
    private DeviceKey selectedLocation;
    /**
     * True only for the edit-event action; any other or missing action leaves it false.
     */
    private boolean isEvent = false;

    /**
     * The spinner and its label are made visible only with two or more locations; the saved
     * location is reselected only when it is non-empty and still found among the stored entries.
     */
    private void populateLocationSpinner() {
        EntryRepository entryHelper = new EntryRepository(this);
        locations = entryHelper.loadEntries();

        ArrayAdapter<DeviceKey> adapter = new ArrayAdapter<DeviceKey>(this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        if (locations.size() > 1) {
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            if (savedLocationId != null && !savedLocationId.isEmpty()) {
                DeviceKey deviceKey = entryHelper.findEntryByNetworkId(savedLocationId);
                if (deviceKey != null) {
                    int pos = adapter.getPosition(deviceKey);
                    locationSpinner.setSelection(pos);
                }
            }
        }
    }

    /**
     * Empty fields are saved as empty strings and shown in the blurb as the all string. Example:
     * thing '%dev' with attribute 'switch' puts only 'thing' among the replace keys.
     */
    private void saveResult() {
        String thing = thingEdit.getText().toString();
        String attr = attributeEdit.getText().toString();

        Bundle bundle = new Bundle();
        bundle.putString("thing", thing);
        bundle.putString("attribute", attr);
        bundle.putBoolean("isEvent", isEvent);
        // An empty string stands for no location; populateLocationSpinner skips an empty saved id
        // on restore.
        bundle.putString("locationID", selectedLocation == null ? "" : selectedLocation.networkId);

        List<String> taskerVars = new ArrayList<>();
        if (thing.startsWith("%")) {
            taskerVars.add("thing");
        }

        if (attr.startsWith("%")) {
            taskerVars.add("attribute");
        }

        if (TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
            TaskerIntents.TaskerVariables.setVariableReplaceKeys(bundle, taskerVars.toArray(new String[taskerVars.size()]));
        }

        Intent ret = new Intent();
        String thingName = thing.contentEquals("") ? getString(R.string.all) : thing;
        String attrName = attr.contentEquals("") ? getString(R.string.all) : attr;
        ret.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", (selectedLocation != null ? "Location: " + selectedLocation.name + "\n" : "") + "Thing: " + thingName + "\nAttribute: " + attrName + "\n\n" + getString(R.string.tasker_event_variables));
        ret.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        // Advertises the event variables, including location and event data, when the host asks
        // for them.
        if (TaskerIntents.supportsRelevantVariables(getIntent().getExtras())) {
            String values[] = new String[]{
                    "%st_attr_name\nAttribute Name\nName of the attribute (eg. 'switch')",
                    "%st_attr_value\nAttribute Value\nValue of the attribute (eg. 'on')",
                    "%st_thing_name\nThing Name\nName of the thing (eg. 'Bedroom Lamp')",
                    "%st_thing_id\nThing ID\nID of the thing (GUID)",
                    "%st_location_name\nLocation Name\nName of the location that the thing is associated with (eg. 'Home')",
                    "%st_location_id\nLocation ID\nID of the location that the thing is associated with (GUID)",
                    "%st_event_data\nEvent Data\nAdditional data field is passed with some device types",};
            TaskerIntents.addRelevantVariables(ret, values);
        }

        setResult(RESULT_OK, ret);

        finish();
    }

    /**
     * Fills both text fields and keeps the location id; it runs before populateLocationSpinner so
     * the id is there for reselection.
     */
    private void restoreFromBundle(Bundle bundle) {
        String thing = bundle.getString("thing");
        String attribute = bundle.getString("attribute");
        savedLocationId = bundle.getString("locationID");

        thingEdit.setText(thing);
        attributeEdit.setText(attribute);
    }

    /**
     * Saves at once when the trial check grants access right away; otherwise the listener performs
     * the same steps when it is called back.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // apply theme
        AppSettings settings = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        themeApplier.setThemeAndApply(settings.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thing_state);

        thingEdit = (EditText) findViewById(R.id.txt_thing);
        attributeEdit = (EditText) findViewById(R.id.txt_attribute);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);

        String action = getIntent().getAction();
        // Only these two actions set the flag explicitly.
        if (action != null && action.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
            isEvent = false;
        } else if (action != null && action.contentEquals("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")) { // this is an event
            isEvent = true;
        }

        // Restoring runs before populateLocationSpinner so savedLocationId is set first.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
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
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        populateLocationSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Selecting the settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

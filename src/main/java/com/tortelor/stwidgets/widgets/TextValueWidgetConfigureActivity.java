/*
 * Configures a new text value widget. The user picks a location, a thing from that location and
 * one of its attributes, and chooses whether the name and unit are shown. Spinner selections
 * cascade: choosing a location loads its things, and choosing a thing loads its attributes. A
 * preview mirrors the value, the unit and the visibility choices. Pressing add subscribes the
 * thing, stores the widget record with its options as JSON, draws the widget at once and returns
 * RESULT_OK with the widget id. Any other exit leaves the CANCELED result set in onCreate.
 */
package com.tortelor.stwidgets.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.NamedItem;
import com.tortelor.stwidgets.model.Thing;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * The configuration screen for the {@link TextValueWidget TextValueWidget} AppWidget.
 */
public class TextValueWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and onCreate then
     * finishes at once.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Filled by loadLocations. The location listener indexes it by spinner position, and the
     * adapter wraps this same list, so the two stay aligned.
     */
    private List<DeviceKey> locations;
    /**
     * Loaded in onCreate only to decide whether the no-data message shows.
     */
    private List<Thing> things;
    private DeviceKey selectedLocation;
    /**
     * Both selections stay null until a spinner reports one, and the add button does nothing while
     * either is null.
     */
    private Thing selectedThing = null;
    private NamedItem selectedAttribute = null;

    Spinner locationSpinner;
    Spinner thingSpinner;
    Spinner attributeSpinner;

    AppCompatCheckBox showNameCheck;
    AppCompatCheckBox showUomCheck;
    TextView thingNameView;
    TextView valueView;
    TextView uomView;

    /**
     * Adds a leading space to word-like units and leaves % and ° units attached to the number. For
     * example, kWh becomes " kWh", while °C and % stay as they are. Null and empty strings are
     * returned unchanged.
     */
    private String prefixUnit(String s) {
        if (s != null && ! (s.length() == 0 || s.charAt(0) == '%' || s.charAt(0) == '°')) {
            return " " + s;
        }
        return s;
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = TextValueWidgetConfigureActivity.this;
            if (selectedThing == null || selectedAttribute == null) {
                return;
            }
            // Subscribes before anything is saved, with the attribute name as the subscribed
            // attribute.
            WidgetSubscriptions.subscribeThing(context, selectedThing, selectedAttribute.name);

            HashMap<String, Boolean> options = new HashMap<String, Boolean>();
            options.put("isThingNameShown", showNameCheck.isChecked());
            options.put("isUoMShown", showUomCheck.isChecked());

            // HashMap to Json
            String optionsJson = new Gson().toJson(options);
            // The record must exist before updateWidgetWithThing runs, since that method returns
            // early when no record is stored for the id. This saves the thing's name, its device
            // id, an empty string, the attribute name and the options JSON under appWidgetId.
            WidgetSubscriptions.WidgetHelper.saveWidgetPrefs(context, appWidgetId, selectedThing.name, selectedThing.deviceId, "", selectedAttribute.name, optionsJson);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Passing the in-memory thing draws the widget without the asterisk that marks
            // database snapshots.
            TextValueWidget.updateWidgetWithThing(context, appWidgetManager, appWidgetId, selectedThing);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Returning RESULT_OK with the id tells the widget host to keep the placed widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    void loadLocations() {
        // Load all the locations
        EntryRepository entries = new EntryRepository(this);
        locations = entries.loadEntries();

        ArrayAdapter<DeviceKey> locationsArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        locationsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(locationsArrayAdapter);

        // With more than one location the spinner is shown so the user can choose; exactly one
        // location loads its things directly; none leaves the thing list empty.
        if (locations.size() > 1) {
            this.locationSpinner.setVisibility(View.VISIBLE);
        } else if (locations.size() == 1) {
            loadThings(locations.get(0));
        }
    }

    void loadAttributes(Thing thing) {
        // Sorts the thing's own attribute list in place, which requires the NamedItem elements to
        // be Comparable.
        Collections.sort(thing.attributeNames);
        ArrayAdapter<NamedItem> attributesArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, thing.attributeNames);
        attributesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        attributeSpinner.setAdapter(attributesArrayAdapter);
    }

    void loadThings(DeviceKey deviceKey) {
        ThingsHelper thingsRepository = new ThingsHelper(this);
        List<Thing> thingList = thingsRepository.getThingsFor(deviceKey);
        // Orders the things with ThingsHelper.byLabel before they fill the spinner.
        Collections.sort(thingList, ThingsHelper.byLabel);

        ArrayAdapter<Thing> thingsArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, thingList);
        thingsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        thingSpinner.setAdapter(thingsArrayAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.text_value_widget_configure);

        this.locationSpinner = findViewById(R.id.spinner_locations);
        this.thingSpinner = findViewById(R.id.spinner_things);
        this.attributeSpinner = findViewById(R.id.spinner_attributes);

        this.showNameCheck = findViewById(R.id.chk_show_thing_name);
        this.showUomCheck = findViewById(R.id.chk_show_uom);

        // The preview views sit inside layout_preview and mirror the widget's name, value and unit
        // fields.
        View previewView = findViewById(R.id.layout_preview);
        this.thingNameView = previewView.findViewById(R.id.txt_thing_name);
        this.valueView = previewView.findViewById(R.id.txt_value);
        this.uomView = previewView.findViewById(R.id.txt_uom);

        TextView noDataView = findViewById(R.id.txt_no_data);

        findViewById(R.id.add_button).setOnClickListener(addClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing extras bundle leaves the id invalid.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        ThingsHelper helper = new ThingsHelper(this);
        this.things = helper.getAllThings(true);

        // An empty list shows the no-data message, and the spinners are set up either way.
        if (this.things.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {
                // pos indexes locations, which is the list behind the spinner's adapter.
                Timber.tag("Shortcut Config").d("Selected location: " + pos + ", " + locations.get(pos));
                selectedLocation = locations.get(pos);
                loadThings(locations.get(pos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        thingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {
                // Takes the thing from the spinner, shows its name in the preview and reloads its
                // attributes; selectedAttribute is kept until the attribute spinner reports a new
                // one.
                selectedThing = (Thing) thingSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected thing: " + pos + ", " + selectedThing);
                thingNameView.setText(selectedThing.name);
                loadAttributes(selectedThing);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        attributeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {
                selectedAttribute = (NamedItem) attributeSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected attribute: " + selectedAttribute.name);
                // When the chosen thing lacks the attribute, or no thing is chosen yet, the value
                // and unit previews are cleared.
                if (selectedThing != null && selectedThing.hasAttribute(selectedAttribute.name)) {
                    String value = selectedThing.getAttribute(selectedAttribute.name);
                    String unit = selectedThing.getAttributeUnit(selectedAttribute.name);
                    valueView.setText(value);
                    uomView.setText(prefixUnit(unit));
                } else {
                    uomView.setText("");
                    valueView.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The checkboxes only drive the preview here; the add button reads their states again when
        // saving.
        showUomCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                uomView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        showNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thingNameView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Runs after all listeners are set, so selections made while loading reach them.
        loadLocations();
    }
}

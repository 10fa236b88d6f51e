/*
 * Builds a home-screen widget configuration, or a shortcut and Tasker/Locale plugin setting, from
 * a chosen location, device type, thing, command and optional parameters. Selection flows through
 * a chain of spinner listeners set up in onCreate: location to loadTypes, type to
 * loadThingsForType, thing to loadCommands, and command to rebuilding the parameter rows. In edit
 * mode, loadIncomingBundle fills editingThing, editingCommand and presetArgs, and each level of
 * the chain consumes and clears its part as it is populated. Saving first passes a TrialManager
 * check and then goes to saveWidget or saveTaskerResult. Both call collectArguments, which
 * validates numeric fields and fills the shared argValues, argTypes and argsSummary fields.
 */
package com.tortelor.stwidgets;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.RemoteIdFiller;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.Tasker.TaskerBatteryHelper;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.model.Command;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ThingShortcutActivity extends AppCompatActivity {
    private Spinner thingSpinner;
    private EditText shortcutLabel;
    private Spinner commandSpinner;
    private EditText thingInput;
    private EditText commandInput;
    /**
     * Cached list of every thing, loaded in onCreate and reloaded lazily by loadIncomingBundle and
     * filterThingsByType when it is null.
     */
    private List<Thing> things;
    private Button saveButton;
    private LinearLayout paramsLayout;
    /**
     * These three lists run in parallel, with one entry per parameter row; addParameter and the
     * row's clear button add and remove all three together, so index i in each refers to the same
     * row.
     */
    private List<EditText> paramFields = new ArrayList<>();
    private List<ImageButton> paramClearButtons = new ArrayList<>();
    private List<ImageButton> paramTypeButtons = new ArrayList<>();
    private ImageButton addParamButton;
    private TextView paramTitle;
    private ImageButton iconButton;
    private TextView typesLabel;
    private Spinner typeSpinner;

    private int widgetId = 0;
    private boolean isWidgetConfig = false;
    private boolean isTileConfig = false;
    /**
     * Starts as false and gives the three flags below their starting value; the thing listener
     * also reads it to decide whether to overwrite the label.
     */
    private Boolean defaultFlag = false;
    private Boolean showSystemCommands = defaultFlag;
    private Boolean overrideParams = defaultFlag;
    private Boolean taskerVariableMode = defaultFlag;
    private String locationId = null;

    /**
     * Edit-mode state from the incoming bundle, consumed once: loadThingsForType clears
     * editingThing after selecting it, and the command listener clears editingCommand and
     * presetArgs after restoring the parameters.
     */
    private Thing editingThing = null;
    private Command editingCommand = null;
    private String presetArgs[] = null;
    private String presetArgTypes[] = null;

    private TextView locationLabel;
    private Spinner locationSpinner;

    /**
     * Assigned only by the location spinner listener, so it stays null when there is a single
     * location and loadTypes is called directly.
     */
    private DeviceKey selectedLocation = null;

    private List<DeviceKey> locations;
    private List<String> types;
    /**
     * Kept at -1 unless a tile-configure intent supplies one; it is written into the result bundle
     * only in tile mode.
     */
    private int tileId = -1;

    // Return arguments can be two forms, the list of arguments and the list of argument types.
    private String[] argValues;
    /**
     * Filled by collectArguments with one slot per parameter row, holding "NUMBER" or "STRING" at
     * the same index as the value.
     */
    private String[] argTypes;

    /**
     * Comma-joined parameter values used in the plugin blurb; reset to empty on each
     * collectArguments call.
     */
    private String argsSummary;
    // Config Type
    private WidgetKind configType = WidgetKind.WIDGETS;

    // Load setting from incoming bundle in edit mode
    private void loadIncomingBundle(Bundle bundle) {
        // Reads the same keys that saveTaskerResult writes, so a saved setting round-trips into
        // the editor.
        String thingId = bundle.getString("thingID");
        String command = bundle.getString("command");
        locationId = bundle.getString("locationID");
        taskerVariableMode = bundle.getBoolean("isTaskerVariableMode", false);
        overrideParams = bundle.getBoolean("isParameterOverridden", false);
        presetArgs = bundle.getStringArray("arguments");
        presetArgTypes = bundle.getStringArray("arg_types");

        Timber.tag("Shortcut Config").d("Tasker bundle received. Command: " + command + " for device: " + thingId);
        // In variable mode the spinners are hidden, so the raw ids go into the text inputs and the
        // parameter rows are rebuilt here from presetArgs; a missing or too-short type array falls
        // back to STRING, e.g. args ["5","on"] with types ["NUMBER"] give a NUMBER row then a
        // STRING row.
        if (taskerVariableMode) {
            thingInput.setText(thingId);
            commandInput.setText(command);
            if (overrideParams && presetArgs != null) {
                for(int cx = 0; cx < presetArgs.length; cx++) {
                    EditText et;
                    if (presetArgTypes == null || presetArgTypes.length <= cx) {
                        et = addStringParameter();
                    } else {
                        et = addParameter(presetArgTypes[cx]);
                    }
                    et.setText(presetArgs[cx]);
                }
            }
        } else if (thingId != null) {
            if (things == null)
                things = new ThingsHelper(this).getAllThings(true);
            // The loop does not break, so if several things share the id, the last match wins.
            for (Thing t : things) {
                if (t.deviceId.contentEquals(thingId)) {
                    editingThing = t;
                }
            }
            // When the saved thing is no longer present, this returns early, leaving
            // editingCommand null and skipping the mode and visibility updates below.
            if (editingThing == null) return;

            for (Command c : editingThing.commands) {
                // The command must be matched against the thing's own commands so that
                // loadCommands can later find it by adapter position.
                if (command != null && c.name.contentEquals(command)) {
                    editingCommand = c;
                }
            }
        }
        setTaskerMode(taskerVariableMode);
        setOverrideVisibility(overrideParams);
    }

    // Recalculate parameter hints, usually called after deleting an argument
    private void updateParamHints() {
        // Renumbers in list order starting at 1, so after removing the second of three rows, the
        // old "Parameter 3" becomes "Parameter 2".
        int count = 1;
        for(EditText argTextBox : paramFields) {
            argTextBox.setHint("Parameter " + count++);
        }
    }

    // Enable/disable the arguments user interfaces based on override setting
    private void setOverrideVisibility(boolean override) {
        int visibility = override ? View.VISIBLE : View.GONE;
        addParamButton.setVisibility(visibility);
        // The heading stays visible whenever rows exist, even with override off, so
        // command-defined parameters keep their title.
        if (paramFields.size() > 0) {
            paramTitle.setVisibility(View.VISIBLE);
        } else {
            paramTitle.setVisibility(visibility);
        }
        for(ImageButton btn : paramClearButtons) {
            btn.setVisibility(visibility);
        }
        // Type toggles are disabled rather than hidden, so each row still shows its type while its
        // kind stays fixed.
        for(ImageButton btn : paramTypeButtons) {
            btn.setEnabled(override);
        }
    }

    // Show the text inputs in Tasker variable mode, the spinners otherwise.
    private void setTaskerMode(boolean value) {
        int editVisibility = value ? View.VISIBLE : View.GONE;
        int spinnerVisibility = value ? View.GONE : View.VISIBLE;
        commandInput.setVisibility(editVisibility);
        thingInput.setVisibility(editVisibility);
        // Saving in spinner mode needs at least one command to be selectable; variable mode takes
        // typed text, so it is always allowed.
        saveButton.setEnabled(value || commandSpinner.getCount() > 0);

        typesLabel.setVisibility(spinnerVisibility);
        typeSpinner.setVisibility(spinnerVisibility);
        thingSpinner.setVisibility(spinnerVisibility);
        commandSpinner.setVisibility(spinnerVisibility);

        // When using variables, convert each parameter to a single line text box
        for(EditText paramBox : paramFields) {
            if (value) {
                paramBox.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                // Relies on every row's tag, set in addParameter, being non-null; leaving variable
                // mode restores numeric input only for NUMBER rows, since STRING rows are already
                // text.
                if (paramBox.getTag().toString().contentEquals("NUMBER")) {
                    paramBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }
        }

    }

    // Save the result after the user presses button in either home screen shortcut or Tasker action mode
    private void saveTaskerResult() {
        // The shortcut intent launches ToggleThingActivity with the same bundle the plugin
        // receives, so a home-screen shortcut and a Tasker action carry identical settings.
        Intent shortcutIntent = new Intent(this, ToggleThingActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        String thingId = null;
        String thingName = null;
        String command = null;
        String locationName = null;
        String locationKey = null;

        if (taskerVariableMode) {
            thingId = thingInput.getText().toString();
            thingName = thingId;
            command = commandInput.getText().toString();
        } else {
            // Spinner mode needs both a thing and a command to be selected; the save button is
            // disabled when the command list is empty.
            Thing selectedThing = (Thing) thingSpinner.getSelectedItem();
            thingId = selectedThing.deviceId;
            thingName = selectedThing.name;
            command = ((Command) commandSpinner.getSelectedItem()).name;
        }

        if (selectedLocation != null) {
            locationKey = selectedLocation.networkId;
            locationName = selectedLocation.name;
        }

        Bundle taskerBundle = new Bundle();
        taskerBundle.putString("thingID", thingId);
        taskerBundle.putString("command", command);
        taskerBundle.putString("locationID", locationKey);
        taskerBundle.putBoolean("isTaskerVariableMode", taskerVariableMode);
        taskerBundle.putBoolean("isParameterOverridden", overrideParams);
        if (isTileConfig) {
            taskerBundle.putInt("tileID", tileId);
        }

        // When a NUMBER field fails to parse, this returns without setting a result, so the
        // activity stays open for correction.
        if (!collectArguments()) return;

        taskerBundle.putStringArray("arg_types", argTypes);
        taskerBundle.putStringArray("arguments", argValues);

        // Marks the arguments for Tasker variable replacement even outside variable mode, so
        // "%var" text in a STRING parameter can still be substituted.
        if (TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
            TaskerIntents.TaskerVariables.setVariableReplaceKeys(taskerBundle, new String[]{"arguments"});
        }


        if (taskerVariableMode) {
            List<String> taskerVariableNames = new ArrayList<>();
            taskerVariableNames.add("arguments");
            // A leading "%" marks a Tasker variable reference, so only then are the id and command
            // also marked for replacement; e.g. thingID "%dev" with command "on" gives keys
            // ["arguments","thingID"].
            if (thingId.startsWith("%")) {
                taskerVariableNames.add("thingID");
            }
            if (command.startsWith("%")) {
                taskerVariableNames.add("command");
            }

            if (TaskerIntents.TaskerVariables.supportsVariableReplacement(this)) {
                TaskerIntents.TaskerVariables.setVariableReplaceKeys(taskerBundle,
                        taskerVariableNames.toArray(new String[taskerVariableNames.size()]));
            }
        }

        shortcutIntent.putExtras(taskerBundle);
        // No-history keeps ToggleThingActivity out of the back stack once it has run.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        String shortcutName = shortcutLabel.getText().toString();
        // One result intent serves both callers: the launcher reads the EXTRA_SHORTCUT_* extras,
        // while the Locale/Tasker host reads the blurb and bundle extras.
        Intent resultIntent = new Intent();
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_thing);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // Example: location "Home", thing "Lamp", command "setLevel" and args "50" give "Location:
        // Home\nThing: Lamp\nCommand: setLevel\nArgs: 50"; the location line is left out when no
        // location was picked.
        String blurb = locationName != null ? "Location: " + locationName + "\n" : "";
        blurb = blurb +  "Thing: " + thingName +
                "\nCommand: " + command;
        if (argsSummary != null && !argsSummary.contentEquals(""))
            blurb = blurb + "\nArgs: " + argsSummary;
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", taskerBundle);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    // Save the widget settings in widget mode
    private void saveWidget() {
        Thing selectedThing = (Thing) thingSpinner.getSelectedItem();

        // The subscription runs before argument validation, so it happens even when
        // collectArguments then stops the save.
        WidgetSubscriptions.subscribeThing(this, selectedThing, selectedThing.findStateAttributeName());

        String widgetText = shortcutLabel.getText().toString();
        String deviceId = selectedThing.deviceId;
        String command = ((Command) commandSpinner.getSelectedItem()).name;

        if (!collectArguments()) return;

        Timber.tag("WidgetConfig").d("Saving prefs: " + widgetText + "/" + deviceId);

        // Preferences are stored under widgetId, which ThingWidget.updateWidget uses to draw that
        // instance.
        WidgetSubscriptions.WidgetHelper.saveWidgetArrayPrefs(this, widgetId, widgetText, deviceId, command, argTypes, argValues);

        // btnSaveClicked calls this only when isWidgetConfig is set, so the else branch only logs.
        if (isWidgetConfig) {
            ThingWidget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
        } else {
            Timber.tag("WidgetConfig").log(Log.ERROR, "Trying to create widget, but type is unknown");
        }

        // The widget host expects RESULT_OK carrying EXTRA_APPWIDGET_ID before it places a
        // configured widget.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    // Get things filter by type. Locations share the same things list as we keep the networkId
    // with the thing information, therefore locations act as an extra filter
    private List<Thing> filterThingsByType(String filter, DeviceKey location) {
        List<Thing> filteredList = new ArrayList<Thing>();

        // A null type yields an empty list, which leaves the thing spinner empty.
        if (filter == null) {
            Timber.tag("Shortcut").e("Type is null. Cannot filter by type until it is set.");
            return filteredList;
        }

        if (things == null) {
            Timber.tag("Shortcut Config").d("Things loaded (in FilterThingsByType.");
            things = new ThingsHelper(this).getAllThings(true);
            if (things == null) {
                return filteredList;
            }
        }
        for (Thing thing : things) {
            if (thing.type.contentEquals(filter)) {
                filteredList.add(thing);
            }
        }

        // Second pass narrows by location: the full list is walked, and any thing whose externalId
        // differs from the location's networkId is removed, which does nothing for things already
        // filtered out by type.
        if (location != null) {
            for (Thing thing : things) {
                if (!thing.externalId.contentEquals(location.networkId)) {
                    filteredList.remove(thing);
                }
            }
        }
        return filteredList;
    }

    // This is called on first load
    private void loadLocations() {
        // Each entry is a location; the count decides whether the location picker is shown at all.
        locations = new EntryRepository(this).loadEntries();

        ArrayAdapter<DeviceKey> locationAdapter = new ArrayAdapter<DeviceKey>(this, android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(locationAdapter);

        // With several locations the picker drives loading through its listener; in edit mode the
        // saved thing's externalId, or else the bundle's locationID, picks the starting entry.
        if (locations.size() > 1) {
            locationSpinner.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);

            // If editing a shortcut, select its location
            if (editingThing != null || locationId != null) {
                String networkId = null;
                if (editingThing != null) networkId = editingThing.externalId;
                else networkId = locationId;
                EntryRepository repo = new EntryRepository(this);
                DeviceKey locationPreference = repo.findEntryByNetworkId(networkId);
                int locationIndex = locations.indexOf(locationPreference);
                locationSpinner.setSelection(locationIndex);
            }
        } else if (locations.size() == 1) {
            loadTypes(locations.get(0));
        }
    }

    // Load commands from thing
    private void loadCommands(Thing parentThing) {
        if (parentThing == null)
            return;
        List<Command> commandList = new ArrayList<>();
        List<String> systemCommands = new ArrayList<>();
        // These names are compared after lower-casing the command name, so they are hidden
        // whatever their case unless the menu toggle shows system commands.
        systemCommands.add("refresh");
        systemCommands.add("poll");
        systemCommands.add("indicatorwhenon");
        systemCommands.add("indicatorwhenoff");
        systemCommands.add("indicatornever");
        for (Command c : parentThing.commands) {
            if (!showSystemCommands && systemCommands.contains(c.name.toLowerCase())) {
                continue;
            }
            commandList.add(c);
        }
        // A synthetic "toggle" command is put first for things with a switch or lock, so it
        // becomes the default selection.
        if (parentThing.hasSwitchOrLock()) {
            commandList.add(0, new Command("toggle"));
        }
        ArrayAdapter<Command> commandAdapter = new ArrayAdapter<Command>(this, android.R.layout.simple_spinner_item, android.R.id.text1, commandList);
        commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commandSpinner.setAdapter(commandAdapter);
        saveButton.setEnabled(taskerVariableMode || commandList.size() > 0);
        if (editingCommand != null) {
            // Restoring the edited command relies on the adapter finding it through Command
            // equality.
            int commandPosition = ((ArrayAdapter<Command>) commandSpinner.getAdapter()).getPosition(editingCommand);
            commandSpinner.setSelection(commandPosition);
        }
    }

    // Load the things with the associated type into the things dropdown
    private void loadThingsForType(String type, DeviceKey location) {
        List<Thing> filteredThings = filterThingsByType(type, location);
        // Sorted by label so the dropdown order is stable whatever order the helper returns.
        Collections.sort(filteredThings, ThingsHelper.byLabel);
        ArrayAdapter<Thing> thingAdapter = new ArrayAdapter<Thing>(this, android.R.layout.simple_spinner_item, android.R.id.text1, filteredThings);
        thingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thingSpinner.setAdapter(thingAdapter);
        if (editingThing != null) {
            int thingPosition = ((ArrayAdapter<Thing>) thingSpinner.getAdapter()).getPosition(editingThing);
            thingSpinner.setSelection(thingPosition);
            // Cleared after use so that later type changes do not snap back to the edited thing.
            editingThing = null;
        }
    }

    // Load all the available types into the type spinner
    private void loadTypes(DeviceKey location) {
        types = new ThingsHelper(this).getThingTypes(location, true);
        Timber.tag("Shortcut Config").d("Types loaded.");
        // Sorting happens before building the adapter, so indexOf on types matches spinner
        // positions when restoring the edited thing's type.
        Collections.sort(types);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        if (editingThing != null) {
            int selection = types.indexOf(editingThing.type);
            typeSpinner.setSelection(selection);
        }
    }

    // Add a parameter into UI
    private EditText addStringParameter() {
        return addParameter("STRING");
    }

    // Add a parameter into UI
    private EditText addParameter(String type) {
        // Builds one row of type toggle, text field and clear button; the tag on the field
        // ("NUMBER" or "STRING") is what collectArguments reads.
        int count = paramFields.size();
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final EditText paramField = new EditText(this);
        paramField.setHint("Parameter " + (count + 1));
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER;
        paramField.setLayoutParams(layoutParams);
        paramField.setTag(type);
        // Numeric keyboards allow sign and decimal point; variable mode keeps text input so "%var"
        // can be typed.
        if (type.contentEquals("NUMBER") && !taskerVariableMode) {
            paramField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        paramFields.add(paramField);

        final ImageButton typeButton = new ImageButton(this);
        if (type.contentEquals("NUMBER")) {
            typeButton.setImageResource(R.drawable.ic_sort_numeric);
        } else {
            typeButton.setImageResource(R.drawable.ic_sort_alphabetical);
        }
        typeButton.setTag(type);
        typeButton.setEnabled(overrideParams);

        // Toggling flips the tag on both the button and the field so they stay in sync; numeric
        // input is applied only outside variable mode.
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeButton.getTag().toString().contentEquals("NUMBER")) {
                    typeButton.setImageResource(R.drawable.ic_sort_alphabetical);
                    typeButton.setTag("STRING");
                    paramField.setTag("STRING");
                    paramField.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    typeButton.setImageResource(R.drawable.ic_sort_numeric);
                    typeButton.setTag("NUMBER");
                    paramField.setTag("NUMBER");
                    if (!taskerVariableMode)
                        paramField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }

        });
        paramTypeButtons.add(typeButton);

        final ImageButton clearButton = new ImageButton(this);
        float density = getApplication().getResources().getDisplayMetrics().density;

        // Converts 40dp to pixels with rounding, e.g. density 2.0 gives 80.5, cast to 80 px.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) (40 * density + 0.5f), (int) (40* density + 0.5f));
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.topMargin = (int) (2 * density + 0.5f);

        clearButton.setLayoutParams(buttonLayoutParams);
        clearButton.setBackgroundResource(R.drawable.ic_action_content_clear);
        clearButton.setVisibility(overrideParams ? View.VISIBLE : View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the row from all three parallel lists and drops the whole row, which is
                // the clear button's parent, then renumbers the hints.
                paramFields.remove(paramField);
                paramClearButtons.remove(clearButton);
                paramTypeButtons.remove(typeButton);
                paramsLayout.removeView((View) clearButton.getParent());
                updateParamHints();
            }

        });
        paramClearButtons.add(clearButton);
        layout.addView(typeButton);
        layout.addView(paramField);
        layout.addView(clearButton);

        paramsLayout.addView(layout);

        return paramField;
    }

    private Boolean collectArguments() {
        // Example: a NUMBER field "3.5" and a STRING field "on" give values ["3.5","on"], types
        // ["NUMBER","STRING"] and summary "3.5, on"; an empty or non-numeric NUMBER field shows a
        // toast and returns false.
        argValues = new String[paramFields.size()];
        argTypes = new String[paramFields.size()];
        argsSummary = "";
        for (int cx = 0; cx < paramFields.size(); cx++) {
            EditText paramField =  paramFields.get(cx);
            String value = paramField.getText().toString();
            if (paramField.getTag().toString().contentEquals("NUMBER")) {
                // Variable mode skips numeric validation because the value may be a Tasker
                // variable resolved later.
                if (taskerVariableMode) {
                    argValues[cx] = value;
                    argTypes[cx] = "NUMBER";
                } else {
                    try {
                        Double.parseDouble(value);
                        argValues[cx] = value;
                        argTypes[cx] = "NUMBER";
                    } catch (Exception e) {
                        Toast.makeText(this, "Parameter " + (cx + 1) + " could not be parsed as a number.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } else {
                argValues[cx] = value;
                argTypes[cx] = "STRING";
            }
            if (cx > 0) argsSummary = argsSummary + ", ";
            argsSummary = argsSummary + argValues[cx];
        }
        return true;
    }

    /**
     * Takes a View so it can act as a click handler; it always adds a STRING row, which the row's
     * toggle can change.
     */
    public void addParameterField(View v) {
        addStringParameter();
    }

    public void btnSaveClicked(View v) {

        // Routes the save by mode; the battery-optimisation notice is shown only for Tasker plugin
        // configuration.
        ResultListener<Object> saveListener = new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                if (isWidgetConfig) {
                    saveWidget();
                } else {
                    if (configType == WidgetKind.TASKER_PLUGINS) TaskerBatteryHelper.notifyBatteryOptimized(getApplicationContext());
                    saveTaskerResult();
                }
            }
        };

        TrialManager ti = new TrialManager((this));
        // The save runs here only when the access check returns true; otherwise it is left to the
        // callback handed to TrialManager.
        if (ti.checkAccessWithCallback(configType, saveListener)) {
            saveListener.onResult(null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the image-pick choice in selectIcon; the picked image's file
        // path is read from the DATA column and decoded for display on the icon button only.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            if (selectedImageUri == null) return;

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImageUri,
                    filePathColumn, null, null, null);
            // A null cursor or URI ends handling quietly and keeps the current icon.
            if (cursor == null) return;
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();
            Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);

            if (bitmap != null) {
                iconButton.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings s = AppSettings.getInstance(this);
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        new ThemeApplier(this).setThemeAndApply(s.getTheme());
        super.onCreate(savedInstanceState);

        things = new ThingsHelper(this).getAllThings(true);

        setContentView(R.layout.activity_thing_shortcut);
        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        TextView noThingsLabel = (TextView) findViewById(R.id.txt_no_data);
        LinearLayout labelLayout = (LinearLayout) findViewById(R.id.layout_label);
        shortcutLabel = (EditText) findViewById(R.id.editText);
        locationLabel = (TextView) findViewById(R.id.lbl_select_location);
        locationSpinner = (Spinner) findViewById(R.id.spinner_locations);
        thingSpinner = (Spinner) findViewById(R.id.spinner_things);
        typeSpinner = (Spinner) findViewById(R.id.spinner_types);
        commandSpinner = (Spinner) findViewById(R.id.spinner_commands);
        paramsLayout = (LinearLayout) findViewById(R.id.layout_commands);
        paramTitle = (TextView) findViewById(R.id.lbl_parameter_title);
        addParamButton = (ImageButton) findViewById(R.id.btn_parameter_add);
        iconButton = (ImageButton) findViewById(R.id.btn_icon);
        typesLabel = (TextView) findViewById(R.id.lbl_types);
        thingInput = (EditText) findViewById(R.id.txt_thing);
        commandInput = (EditText) findViewById(R.id.txt_command);
        saveButton = (Button) findViewById(R.id.btn_Save);

        things = new ThingsHelper(this).getAllThings(true);
        // With no things, the form is hidden and a no-data label shows instead; the options menu
        // is then not inflated either.
        if (things.size() == 0) {
            mainLayout.setVisibility(View.GONE);
            noThingsLabel.setVisibility(View.VISIBLE);
        }

        Intent loadingIntent = getIntent();
        String action = loadingIntent.getAction();

        // The Locale/Tasker edit action switches to plugin mode, where the shortcut label is not
        // used.
        if (action != null && action.contentEquals("com.twofortyfouram.locale.intent.action.EDIT_SETTING")) {
        // In Tasker settings mode, hide the shortcut label
            labelLayout.setVisibility(View.GONE);
            configType = WidgetKind.TASKER_PLUGINS;
        }

        // Defaults are applied first; loadIncomingBundle below may then switch to variable mode or
        // override visibility.
        setTaskerMode(false);
        setOverrideVisibility(false);

        // Setting mode used by widgets and tasker
        if ((loadingIntent != null)
                && (getIntent().getExtras() != null)) {
            Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (bundle != null)  loadIncomingBundle(bundle);

            // Defaults to INVALID_APPWIDGET_ID, which the widget-configure check below treats as
            // unusable.
            widgetId = loadingIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (action != null && action.contentEquals(getString(R.string.EXTRA_QUICKSETTINGS_TILE_CONFIGURE))) {
                isTileConfig = true;
                tileId = getIntent().getIntExtra("tileID", -1);
                labelLayout.setVisibility(View.GONE);
            }
        }

        if (action != null && action.contentEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            isWidgetConfig = true;

            // Without a valid widget id there is nothing to configure, so the activity finishes at
            // once.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
        }

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Timber.tag("Shortcut Config").d("Selected location: " + position + ", " + locations.get(position));
                // Remembers the location so the type listener can filter things by it.
                selectedLocation = locations.get(position);
                loadTypes(locations.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
               Timber.tag("Shortcut Config").d("Selected type: " + position + ", " + types.get(position));

                loadThingsForType(types.get(position), selectedLocation);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { Timber.tag("Shortcut Config").d("Nothing selected for type"); }
        });

        thingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Thing selectedThing = (Thing) thingSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected thing: " + position + ", " + selectedThing);

                // defaultFlag stays false in this class, so each thing selection replaces the
                // label with that thing's name.
                if (!defaultFlag) shortcutLabel.setText(selectedThing.name);
                loadCommands(selectedThing);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { Timber.tag("Shortcut Config").d("Nothing selected for thing"); }
        });

        commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Command command = (Command) commandSpinner.getSelectedItem();
                Thing selectedThing = (Thing) thingSpinner.getSelectedItem();
                Timber.tag("Shortcut Config").d("Selected command: " + position + ", " + command);
                // Every command change rebuilds the parameter rows from scratch, dropping all
                // three parallel lists together.
                paramsLayout.removeAllViews();
                paramFields.clear();
                paramClearButtons.clear();
                paramTypeButtons.clear();
                if (command.arguments == null || command.arguments.length == 0) {
                    RemoteIdFiller.fillIds(ThingShortcutActivity.this, selectedThing, command);
                }
                // In override mode with a matching edited command, the saved rows are restored
                // exactly as stored, with missing or null types treated as STRING.
                if (overrideParams && editingCommand != null) {

                    if (editingCommand.name.contentEquals(command.name) && presetArgs != null) {
                        for (int i = 0; i < presetArgs.length; i++) {
                            EditText et;
                            if (presetArgTypes == null || presetArgTypes.length <= i || presetArgTypes[i] == null) {
                                et = addStringParameter();
                            } else {
                                et = addParameter(presetArgTypes[i]);
                            }
                            et.setText(presetArgs[i]);
                        }
                    }
                } else if (command.arguments != null) {
                    Timber.tag("Shortcut Config").d("The " + command + " command has " + command.arguments.length + " arguments");
                    paramTitle.setVisibility((overrideParams || command.arguments.length > 0) ? View.VISIBLE : View.GONE);
                    for (int cx = 0; cx < command.arguments.length; cx++) {
                        String type = command.arguments[cx];
                        EditText et = addParameter(type);
                        if (editingCommand != null && presetArgs != null &&
                                editingCommand.name.contentEquals(command.name) &&
                                cx < presetArgs.length && presetArgs[cx] != null) {
                            et.setText(presetArgs[cx]);
                        }
                    }
                }
                // Clearing the edit state here means any later command choice starts from the
                // command's own argument list.
                if (editingCommand != null) {
                    presetArgs = null;
                    editingCommand = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { Timber.tag("Shortcut Config").d("Nothing selected for command"); }
        });

        // Called after all listeners are attached so that populating the spinners can drive the
        // selection chain.
        loadLocations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (things.size() > 0) {
            getMenuInflater().inflate(R.menu.menu_thing_shortcut, menu);
            MenuItem taskerVariables = menu.findItem(R.id.tasker_variable_mode);
            // Variable mode only makes sense for Tasker, so its item is shown only in plugin mode.
            if (taskerVariables != null) taskerVariables.setVisible(configType.equals(WidgetKind.TASKER_PLUGINS));
            MenuItem taskerParameters = menu.findItem(R.id.parameter_override);
            if (taskerParameters != null) taskerParameters.setChecked(overrideParams);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.parameter_override:
                overrideParams = !overrideParams;
                item.setChecked(overrideParams);
                setOverrideVisibility(overrideParams);
                return true;
            case R.id.show_system_commands:
                showSystemCommands = !showSystemCommands;
                item.setChecked(showSystemCommands);
                Thing thing = (Thing) thingSpinner.getSelectedItem();
                // Reloading commands re-applies the system-command filter to the current thing.
                if (thing != null) loadCommands(thing);
                return true;
            case R.id.tasker_variable_mode:
                taskerVariableMode = !taskerVariableMode;
                item.setChecked(taskerVariableMode);
                // Switches between typed ids and spinners and resets parameter input types.
                setTaskerMode(taskerVariableMode);
                return true;
            case R.id.help:

                if (configType == WidgetKind.TASKER_PLUGINS)
                    UiHelper.showWebPage(this,"file:///android_asset/html/help/tasker_plugins.html");
                else
                    UiHelper.showWebPage(this,"file:///android_asset/html/help/widgets.html");

                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    //region Icon Selection
    public void selectIcon(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The first choice only shows a toast; the second picks a gallery image with request code
        // 1, which onActivityResult handles; the third opens IconCreatorActivity with request code
        // 2.
        CharSequence[] menuEntries = { "Select built-in icon", "Select image", "Create icon from image"};
        builder.setItems(menuEntries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Not implemented", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                        break;
                    case 2:
                        intent = new Intent(getApplicationContext(), IconCreatorActivity.class);
                        startActivityForResult(intent, 2);
                }
            }
        });
        builder.show();
    }
    //endregion

}

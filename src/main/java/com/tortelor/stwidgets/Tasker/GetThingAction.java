/*
 * Answers a Tasker thing query in one of two modes, chosen by the bundle's isTaskerVariableMode
 * flag. parseExtras copies attributes, thingID, locationID and the flag from the plugin bundle
 * into fields. queryThings then fetches either all things with GetThingsTask in variable mode, or
 * one thing with ThingGetTask using thingId and locationId. The shared listener casts the result
 * by the same flag. In variable mode it goes to returnThings, which filters by case-insensitive
 * substring and returns parallel arrays; otherwise returnThing returns the attribute whose name
 * equals attributes[0], ignoring case.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.ThingAttribute;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.ThingGetTask;
import com.tortelor.stwidgets.Helpers.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class GetThingAction {
    Intent intent;
    Context context;


    public GetThingAction(Context context, Intent taskIntent) {
        this.intent = taskIntent;
        this.context = context;

    }

    public void execute() {
        Intent intent = this.intent;
        if(this.parseExtras(intent)) {
            this.queryThings(context, intent);
        } else {
            UiHelper.showNotification(context, context.getString(R.string.warning_fill_in_all_settings));
        }
    }

    void queryThings(final Context context, final Intent intent) {
        // Variable mode runs without attributes too, and then matches every attribute.
        String attributeId = this.attributes != null ? this.attributes[0] : null;

        ResultListener resultListener = new ResultListener() {
            @Override public void onResult(Object result) {
                if(result != null) {
                    // isVariableMode decides both which task starts below and how the result is
                    // cast: a List<Thing> from GetThingsTask, or a single Thing from ThingGetTask.
                    if(isVariableMode) {
                        List<Thing> objResult = (List<Thing>) result;
                        returnThings(intent, objResult);
                    } else {
                        Thing objResult = (Thing) result;
                        returnThing(intent, objResult);
                    }

                }
            }
        };

        if(isVariableMode) {
            // In variable mode the whole list is fetched and filtered locally in returnThings;
            // thingId and locationId are not passed to the task.
            GetThingsTask mTask = new GetThingsTask(context, resultListener, false);
            mTask.execute();
        } else {
            ThingGetTask thingGetTask = new ThingGetTask(context, this.thingId, this.locationId, resultListener);
            thingGetTask.execute();
        }
    }

    String locationId;
    String[] attributes = null;
    /**
     * Set only from the bundle's isTaskerVariableMode key and stays FALSE when the key is absent.
     */
    Boolean isVariableMode = Boolean.FALSE;

    /**
     * Substring match, ignoring case, on the first requested attribute: with attributes[0] set to
     * "temp", an attribute named "temperature" matches. A null array, a null first entry or an
     * empty string matches every attribute.
     */
    boolean matchesAttribute(ThingAttribute attr) {
        if(attributes != null && attributes[0] != null && !attributes[0].contentEquals("")) {
            return attr.name.toLowerCase().contains(attributes[0].toLowerCase());
        } else {
            return true;
        }
    }

    /**
     * Same substring rule for thing names: thingId "kitchen" matches "Kitchen Light", and a null
     * or empty thingId matches every thing. In variable mode thingId is a name filter, while in
     * single mode it goes to ThingGetTask as the id.
     */
    boolean matchesThing(Thing thing) {
        if(thingId != null && !thingId.contentEquals("")) {
            return thing.name.toLowerCase().contains(thingId.toLowerCase());
        } else {
            return true;
        }
    }

    String thingId;

    Boolean parseExtras(Intent i) {
        String keyBundle = "com.twofortyfouram.locale.intent.extra.BUNDLE";
        String keyAttributeIds = "attributes";
        String keyThingId = "thingID";
        String keyLocationId = "locationID";
        String keyTaskerVars = "isTaskerVariableMode";

        Bundle extras = i.getExtras();

        Boolean haveBundle = extras.containsKey(keyBundle);
        if(haveBundle) extras = extras.getBundle(keyBundle);

        if(extras.containsKey(keyAttributeIds)) {
            this.attributes = extras.getStringArray(keyAttributeIds);
        }

        if(extras.containsKey(keyThingId)) {
            this.thingId = extras.getString(keyThingId);
        }

        if(extras.containsKey(keyLocationId)) {
            this.locationId = extras.getString(keyLocationId);
        }

        if(extras.containsKey(keyTaskerVars)) {
            this.isVariableMode = extras.getBoolean(keyTaskerVars);
        }

        // Variable mode needs no settings, since empty filters match everything.
        if(isVariableMode) return Boolean.TRUE;

        // Single mode needs a non-empty thingId and at least one attribute; otherwise execute
        // shows the fill-in-all-settings notification instead of querying.
        if(this.thingId != null && !(this.thingId.contentEquals("")) && this.attributes != null && this.attributes.length != 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }

    }



    void returnThing(Intent receivingIntent, Thing thing) {
        Boolean returnResult = Boolean.FALSE;
        Bundle returnVariables = new Bundle();
        Bundle taskerExtras = receivingIntent.getExtras();

        if(TaskerIntents.TaskerVariables.supportsVariableReturn(taskerExtras)) {

            returnVariables.putString("%st_thing_id", thing.deviceId);
            returnVariables.putString("%st_thing_name", thing.name);

            if(thing.attributes != null && thing.attributes.size() > 0) {
                for(ThingAttribute attr : thing.attributes){
                    // An exact match ignoring case, unlike the substring test in matchesAttribute,
                    // and the first match wins. If no attribute matches, returnResult stays FALSE
                    // and result code 2 is sent, even though the thing variables were filled.
                    if(attr.name.toUpperCase().contentEquals(this.attributes[0].toUpperCase())) {
                        returnVariables.putString("%st_attr_name", attr.name);
                        returnVariables.putString("%st_attr_value", attr.value);
                        returnResult = Boolean.TRUE;
                        break;
                    }
                }
            }




        }
        if(returnResult) {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, Activity.RESULT_OK, returnVariables);
        } else {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, 2, null);

        }
    }

    void returnThings(Intent receivingIntent, List<Thing> thingsList) {
        Boolean returnResult = Boolean.FALSE;
        Bundle returnVariables = new Bundle();
        List<String> thingIds = new ArrayList<String>();
        List<String> thingNames = new ArrayList<String>();

        List<String> attrNames = new ArrayList<String>();
        List<String> attrValues = new ArrayList<String>();

        Bundle taskerExtras = receivingIntent.getExtras();

        if(TaskerIntents.TaskerVariables.supportsVariableReturn(taskerExtras)) {
            // An empty list leaves returnResult FALSE, so result code 2 is sent. A non-empty list
            // returns OK even when nothing passes the filters, giving empty arrays.
            if(thingsList.size() > 0) {
                returnResult = Boolean.TRUE;
                for(Thing thing : thingsList) {
                    if(matchesThing(thing)) {
                        for(ThingAttribute attr: thing.attributes) {
                            if(matchesAttribute(attr)) {
                                // One entry is added per matching attribute, so the four lists
                                // stay the same length and index i describes one thing-attribute
                                // pair across them; a thing with two matching attributes appears
                                // twice in %st_thing_ids.
                                thingIds.add(thing.deviceId);
                                thingNames.add(thing.name);
                                attrNames.add(attr.name);
                                attrValues.add(attr.value);
                            }
                        }
                    }
                }

                returnVariables.putStringArray("%st_thing_ids", thingIds.toArray(new String[thingIds.size()]));

                returnVariables.putStringArray("%st_thing_names", thingNames.toArray(new String[thingNames.size()]));

                returnVariables.putStringArray("%st_attr_names", attrNames.toArray(new String[attrNames.size()]));

                returnVariables.putStringArray("%st_attr_values", attrValues.toArray(new String[attrNames.size()]));

            }


        }
        if(returnResult) {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, Activity.RESULT_OK, returnVariables);
        } else {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, 2, null);

        }
    }

}

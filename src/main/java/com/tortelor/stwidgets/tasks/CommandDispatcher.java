/*
 * Turns a widget or automation Bundle into one SmartThings action, and maps HTTP-style result
 * codes to text for users. runFromBundle first asks the trial check, then converts the argument
 * strings into typed values. It then takes the first matching branch in a fixed order: Tasker name
 * search for things, direct thing ID, Tasker name search for phrases, phrase, mode, and finally
 * alarm status. Each branch starts an AsyncTask and returns without waiting, so true means a task
 * was started, not that the call succeeded. The phrase and mode tasks call describeResult when
 * they finish to build their toast.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.WidgetKind;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CommandDispatcher {

    /**
     * The ranges are tested in order, so any 2xx wins before the 401 test. For example, 204 gives
     * "Success!", 503 gives the server-side message with the code embedded, and 404 or -1 fall
     * through to "Unexpected error: 404" (or -1).
     */
    public static String describeResult(int result) {
        String status = "";
        // Evaluate the result
        if (result >= 200 && result < 300) {
            status = "Success!";
        } else if (result >= 500 && result < 600) {
            status = "Server side error (" + result + "). Check SmartThings and SmartApp status.";
        } else if (result == 401) {
            status = "401 Unauthorized: try reauthorizing your Things from Settings";
        } else {
            status = "Unexpected error: " + result;
        }

        Timber.tag("STHelper").i("Result: (" + result +") " + status);
        return status;
    }

    public static Boolean runFromBundle(
            Context context,
            WidgetKind widgetKind,
            Bundle extras
    ) {
        // When notifyIfLocked returns false for this widget kind, the call ends before any extras
        // are read and the caller gets false.
        if (new TrialManager(context).notifyIfLocked(widgetKind) == false) return false;

        String locationId = extras.getString("locationID");
        String phraseText = extras.getString("phraseID");
        String thingText = extras.getString("thingID");
        String operationText = extras.getString("command");
        String modeText = extras.getString("mode");
        String modeStatus = extras.getString("shm_status");
        // getBoolean yields false when the key is absent, so bundles without this key never take
        // the name-search branches.
        Boolean isTaskerVariableMode = extras.getBoolean("isTaskerVariableMode");
        String[] args = extras.getStringArray("arguments");
        String[] argTypes = extras.getStringArray("arg_types");
        List<Object> argumentList = new ArrayList<Object>();
        // Only the debug log lines use this; each argument is appended with a trailing comma and
        // space.
        String allArgsConcat = "";

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                allArgsConcat += args[i] + ", ";
                // A missing or short type array makes the extra arguments strings. For args
                // {"50","on"} with types {"NUMBER"}, the list becomes [50.0, "on"]. A NUMBER that
                // fails to parse, such as "abc", is kept as the raw string instead of aborting.
                if (argTypes == null || argTypes.length <= i || argTypes[i] == null || argTypes[i].contentEquals("STRING")) {
                    argumentList.add(args[i]);
                } else if (argTypes[i].contentEquals("NUMBER")) {
                    try {
                        argumentList.add(Double.parseDouble(args[i]));
                    } catch (Exception e) {
                        argumentList.add(args[i]);
                    }
                } else {
                    argumentList.add(args[i]);
                }
            }
        }

        // If the user is using Tasker with Tasker variables, change the phrase or thing to searchable text
        if(isTaskerVariableMode && thingText != null && !thingText.contentEquals("") && operationText != null && !operationText.contentEquals("")) {
            Timber.tag("STHelper").d("Thing: " + thingText + "; Command: " + operationText + "; Args: " + allArgsConcat);
            ThingsHelper db = new ThingsHelper(context);
            List<Thing> things = db.getAllThings(true);
            Boolean foundSomething = false;
            for (Thing t : things) {
                if (t.name.toLowerCase().contains(thingText.toLowerCase())) {
                    // Each matched thing is sent its own deviceId and externalId; the locationId
                    // from the extras is not used here.
                    ThingSendCommandTask task = new ThingSendCommandTask(context, t.deviceId, operationText, argumentList.toArray(new Object[argumentList.size()]), t.externalId);
                    task.execute();
                    foundSomething = true;
                }
            }
            if(foundSomething) {
                return true;
            } else {
                Toast.makeText(context, context.getString(R.string.no_matches_found), Toast.LENGTH_LONG).show();
                return false;
            }

        } else if (thingText != null && !thingText.contentEquals("") && operationText != null && !operationText.contentEquals("")) {
            Timber.tag("STHelper").d("Thing: " + thingText + "; Command: " + operationText + "; Args: " + allArgsConcat);
            ThingSendCommandTask task = new ThingSendCommandTask(context, thingText, operationText, argumentList.toArray(new Object[argumentList.size()]), locationId, null);
            task.execute();
            return true;

        } else if (isTaskerVariableMode && phraseText != null && !phraseText.contentEquals("")) {
            Timber.tag("STHelper").d( "Phrase: " + phraseText);
            ThingsHelper db = new ThingsHelper(context);
            List<Routine> phrases = db.getAllPhrases(true);
            Boolean foundSomething = false;
            RunPhraseTask task;
            for (Routine p : phrases) {
                if (p.name.toLowerCase().contains(phraseText.toLowerCase())) {
                    task = new RunPhraseTask(context);
                    task.execute(p.deviceId);
                    foundSomething = true;
                }
            }
            if(foundSomething) {
                return true;
            }
            else {
                Toast.makeText(context, context.getString(R.string.no_matches_found), Toast.LENGTH_LONG).show();
                return false;
            }

        } else if( phraseText != null) {
            Timber.tag("STHelper").d("Phrase: " + phraseText);
            RunPhraseTask task = new RunPhraseTask(context);
            task.execute(phraseText, locationId);
            return true;

        } else if( modeText != null) {
            SetModeTask task = new SetModeTask(context);
            task.execute(modeText, locationId);
            return true;

        } else if (modeStatus != null) {
            ThingOperationTask task = new ThingOperationTask(context);
            task.execute(modeStatus, locationId);
            return true;

        } else {
            Toast.makeText(context, context.getString(R.string.warning_fill_in_all_settings), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}

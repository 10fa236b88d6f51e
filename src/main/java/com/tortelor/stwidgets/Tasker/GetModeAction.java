/*
 * Answers a Tasker mode query for a location. execute parses the plugin bundle to resolve the
 * location and starts GetModesTask. The task's listener passes a non-null ModeResult to
 * returnModes, which builds Tasker variables and signals the host through TaskerIntents. It sends
 * either Activity.RESULT_OK with the variables or result code 2 with none. The location field is
 * set by parseExtras and read later by both the task and returnModes, so parseExtras has to run
 * first.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.ModeResult;
import com.tortelor.stwidgets.tasks.GetModesTask;
import com.tortelor.stwidgets.tasks.ResultListener;

import timber.log.Timber;

public class GetModeAction {
    Intent intent;
    Context context;
    /**
     * Stays null when the bundle has no locationID, when it is empty, or when the repository finds
     * no entry; GetModesTask and returnModes both receive it as is.
     */
    DeviceKey location;

    public GetModeAction(Context context, Intent taskIntent) {
        this.intent = taskIntent;
        this.context = context;

    }

    public void execute() {
        Intent intent = this.intent;
        if(this.parseExtras(intent)) {
            this.queryModes(context, intent);
        } else {
            UiHelper.showNotification(context, context.getString(R.string.warning_fill_in_all_settings));
        }
    }

    void queryModes(final Context context, final Intent intent) {
        ResultListener resultListener = new ResultListener() {
            @Override public void onResult(Object result) {
                // A null result ends the request without any signalFinish call.
                if(result != null) {
                    ModeResult modeResult = (ModeResult) result;
                    returnModes(intent, modeResult);
                }
            }
        };
        GetModesTask getModesTask = new GetModesTask(context, resultListener, this.location);
        getModesTask.execute();
    }

    Boolean parseExtras(Intent i) {
        String keyBundle = "com.twofortyfouram.locale.intent.extra.BUNDLE";
        String keyLocationID = "locationID";

        // The keys may sit in the Locale bundle nested under its key or directly in the intent
        // extras; both layouts are read by the lookup below.
        Bundle extras = i.getExtras();

        Boolean haveBundle = extras.containsKey(keyBundle);
        if(haveBundle) extras = extras.getBundle(keyBundle);

        Boolean hasLocationKey = extras.containsKey(keyLocationID);
        if(hasLocationKey) {
            Timber.tag("FireGetMode").log(Log.DEBUG, "Bundle has locationID KEY");
            String locationID = extras.getString(keyLocationID);
            if(locationID != null && !locationID.isEmpty()) {
                Timber.tag("FireGetMode").log(Log.DEBUG, "Bundle has locationID VALUE: " + locationID);
                EntryRepository entryRepo = new EntryRepository(context);
                this.location = entryRepo.findEntryByNetworkId(locationID);
            }

        } else {
            Timber.tag("FireGetMode").log(Log.WARN, "Bundle DOES NOT HAVE locationID.");
        }


        // Returns TRUE on every path, even when no location was resolved.
        return Boolean.TRUE;
    }



    void returnModes(Intent receivingIntent, ModeResult modeResult) {
        Boolean returnResult = Boolean.FALSE;
        Bundle returnVariables = new Bundle();
        Bundle taskerExtras = receivingIntent.getExtras();

        // When the host's extras do not show variable support, no variables are built and result
        // code 2 is sent.
        if(TaskerIntents.TaskerVariables.supportsVariableReturn(taskerExtras)) {

            returnVariables.putString("%st_mode", modeResult.mode);
            // The mode list becomes a string array; for example, modes "Home" and "Away" give
            // %st_modes two entries.
            returnVariables.putStringArray("%st_modes", modeResult.modes.toArray(new String[0]));
            // Location variables are added only when a location was resolved, so a request without
            // locationID returns just the mode variables.
            if(location != null) {
                returnVariables.putString("%st_location_id", location.networkId);
                returnVariables.putString("%st_location_name", location.name);
            }

            returnResult = Boolean.TRUE;
        }
        if(returnResult) {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, Activity.RESULT_OK, returnVariables);
        } else {
            TaskerIntents.TaskerVariables.signalFinish(this.context, this.intent, 2, null);

        }
    }

}

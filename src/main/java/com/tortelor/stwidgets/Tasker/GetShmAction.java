/*
 * Answers a Tasker query for a location's SHM status string, following the same steps as the mode
 * query. parseExtras resolves the location from the bundle's locationID through EntryRepository,
 * queryShm starts GetShmTask with it, and the listener hands a non-null String result to
 * returnShm. returnShm signals the host with Activity.RESULT_OK and %st_shm, adding location id
 * and name when known. When the host extras do not support variable return, it signals result code
 * 2 with no variables instead.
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
import com.tortelor.stwidgets.tasks.GetShmTask;
import com.tortelor.stwidgets.tasks.ResultListener;

import timber.log.Timber;

public class GetShmAction {
    Intent intent;
    Context context;
    /**
     * Filled only by parseExtras and read by the task and by returnShm; null when no usable
     * locationID was found.
     */
    DeviceKey location;

    public GetShmAction(Context context, Intent taskIntent) {
        this.intent = taskIntent;
        this.context = context;

    }

    public void execute() {
        Intent intent = this.intent;
        if(this.parseExtras(intent)) {
            this.queryShm(context, intent);
        } else {
            UiHelper.showNotification(context, context.getString(R.string.warning_fill_in_all_settings));
        }
    }

    void queryShm(final Context context, final Intent intent) {
        ResultListener resultListener = new ResultListener() {
            @Override public void onResult(Object result) {
                // A null result from the task ends the request without signalling the host.
                if(result != null) {
                    // The listener casts to String, so GetShmTask has to deliver the status as a
                    // String.
                    String shm = (String) result;
                    returnShm(intent, shm);
                }
            }
        };
        GetShmTask getShmTask = new GetShmTask(context, resultListener, this.location);
        getShmTask.execute();
    }

    Boolean parseExtras(Intent i) {
        String keyBundle = "com.twofortyfouram.locale.intent.extra.BUNDLE";
        String keyLocationID = "locationID";

        Bundle extras = i.getExtras();

        // If the Locale bundle key is present, its nested bundle replaces the outer extras;
        // otherwise the keys are looked up on the intent extras directly.
        Boolean haveBundle = extras.containsKey(keyBundle);
        if(haveBundle) extras = extras.getBundle(keyBundle);

        Boolean hasLocationKey = extras.containsKey(keyLocationID);
        if(hasLocationKey) {
            Timber.tag("FireGetShm").log(Log.DEBUG, "Bundle has locationID KEY");
            String locationID = extras.getString(keyLocationID);
            // An empty locationID is treated like a missing one and leaves location unset.
            if(locationID != null && !locationID.isEmpty()) {
                Timber.tag("FireGetShm").log(Log.DEBUG, "Bundle has locationID VALUE: " + locationID);
                EntryRepository entryRepo = new EntryRepository(context);
                this.location = entryRepo.findEntryByNetworkId(locationID);
            }

        } else {
            Timber.tag("FireGetShm").log(Log.WARN, "Bundle DOES NOT HAVE locationID.");
        }


        // Returns TRUE on every path; a missing location shows up only as a WARN log.
        return Boolean.TRUE;
    }



    void returnShm(Intent receivingIntent, String shm) {
        Boolean returnResult = Boolean.FALSE;
        Bundle returnVariables = new Bundle();
        Bundle taskerExtras = receivingIntent.getExtras();

        if(TaskerIntents.TaskerVariables.supportsVariableReturn(taskerExtras)) {

            returnVariables.putString("%st_shm", shm);

            if(this.location != null) {
                returnVariables.putString("%st_location_id", this.location.networkId);
                returnVariables.putString("%st_location_name", this.location.name);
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

/*
 * Fetches one thing on a background thread and passes it to the optional listener on the UI
 * thread. The client location is chosen first. An explicit location id wins. Otherwise, only when
 * more than one location is stored, the thing is looked up locally and its externalId is used as
 * the location. Verbose logs record how long each step took.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;

import java.util.List;

import timber.log.Timber;

public class ThingGetTask extends AsyncTask<String, Long, Thing> {
    Context context;
    String thingId;
    String locationId;
    ResultListener callback;

    public ThingGetTask(Context context, String thingId, String locationId, ResultListener callback) {
        this.context = context;
        this.thingId = thingId;
        this.locationId = locationId;
        this.callback = callback;
    }

    @Override
    protected Thing doInBackground(String... arrayOfString) {
        long t1 = System.currentTimeMillis();
        SmartThingsClient client = new SmartThingsClient(context);
        long t2 = System.currentTimeMillis();
        // t1 and t2 roll forward, so each log shows only the time since the previous step.
        Timber.tag("ThingGetBW").log(Log.VERBOSE, "Time to instantiate graph: " + (t2 - t1));

        if (locationId != null && !locationId.isEmpty()) {
            client.setLocation(locationId);

            t1 = t2;
            t2 = System.currentTimeMillis();
            Timber.tag("ThingGetBW").log(Log.VERBOSE, "Time to set location explicitly: " + (t2 - t1));
        } else {
            EntryRepository locationRepo = new EntryRepository(context);

            List<DeviceKey> locations = locationRepo.loadEntries();
            // With zero or one stored location, the client keeps its default location.
            if (locations.size() > 1) {
                ThingsHelper helper = new ThingsHelper(context);
                Thing thing = helper.findThingById(thingId);

                t1 = t2;
                t2 = System.currentTimeMillis();
                Timber.tag("ThingGetBW").log(Log.VERBOSE, "Time to find thing: " + (t2 - t1));

                // If the thing is not found locally or has no externalId, the default location
                // stays in use.
                if (thing != null && thing.externalId != null) {
                    client.setLocation(thing.externalId);

                    t1 = t2;
                    t2 = System.currentTimeMillis();
                    Timber.tag("ThingGetBW").log(Log.VERBOSE, "Time to set graph: " + (t2 - t1));
                }
            }
        }
        return client.fetchThing(thingId);
    }

    @Override
    protected void onPostExecute(Thing thing) {
        super.onPostExecute(thing);

        // The listener receives whatever fetchThing returned. Exceptions it throws are logged
        // without the exception object.
        if (callback != null) { // We have a callback and delegate action to perform
            try {
                this.callback.onResult(thing);
            } catch (Exception ex) {
                Timber.tag("ThingGetBW").e("Could not execute delegate in ThingGetBW");
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) { super.onProgressUpdate(progress); }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

/*
 * Toggles one thing on a background thread. The client location comes from the optional second
 * parameter. When that is absent or empty and more than one location is stored, the thing's
 * externalId found locally is used instead. Otherwise the default location applies.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;

import java.util.List;

/**
 * Toggles a thing. It shows the HTTP code in a toast when the request fails
 * or verbose errors are on.
 */
public class ThingStatusTask extends AsyncTask<String, Long, Integer> {
    Context context;

    public ThingStatusTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... arrayOfString) {
        SmartThingsClient client = new SmartThingsClient(context);

        // Parameters are (thingId, locationId). The first is required, so a call with no arguments
        // would throw ArrayIndexOutOfBoundsException.
        String thingId = arrayOfString[0];
        String locationId = arrayOfString.length > 1 ? arrayOfString[1] : null;

        if(locationId != null && !locationId.isEmpty()) {
            client.setLocation(locationId);
        }
        else {
            EntryRepository locationRepo = new EntryRepository(this.context);
            List<DeviceKey> locations = locationRepo.loadEntries();

            if (locations.size() > 1) {
                ThingsHelper helper = new ThingsHelper(this.context);
                Thing thing = helper.findThingById(thingId);

                if (thing != null && thing.externalId != null)
                    client.setLocation(thing.externalId);
            }
        }

        // Returns the HTTP status code of the toggle request, which onPostExecute then inspects.
        return SmartThingsClient.toggle(thingId);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        boolean displayVerboseErrors = AppSettings.getInstance(context).displayVerboseErrors;
        // With verbose errors off, 200 shows nothing and 500 shows a toast with describeResult's
        // text.
        if (displayVerboseErrors || result < 200 || result >= 300)
        {
            // Display a toast message with the response status code
            String toastMessage = CommandDispatcher.describeResult(result);
            Toast.makeText(this.context, "Result: " + toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) { super.onProgressUpdate(progress); }

    @Override
    protected void onPreExecute() { super.onPreExecute(); }
}

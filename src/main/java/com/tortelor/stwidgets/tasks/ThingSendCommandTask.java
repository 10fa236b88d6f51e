/*
 * Sends a capability command with arguments to one thing on a background thread. The client
 * location is an explicit location id if given, else the thing's externalId when more than one
 * location is stored. On the UI thread it reports the status code by toast and log and hides the
 * progress indicator on every widget tied to the thing. It then passes the status code to the
 * optional listener.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.ThingWidget;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;

import java.util.List;

import timber.log.Timber;

public class ThingSendCommandTask extends AsyncTask<String, Long, Integer> {
    Context context;
    String thingId;
    String capability;
    Object[] arguments;
    ResultListener callback;
    String locationId;

    /**
     * Without the callback argument the listener stays null, so onPostExecute skips it.
     */
    public ThingSendCommandTask(Context context, String thingId, String capability, Object[] arguments, String locationId) {
        this.context = context;
        this.thingId = thingId;
        this.capability = capability;
        this.arguments = arguments;
        this.locationId = locationId;
    }

    public ThingSendCommandTask(Context context, String thingId, String capability, Object[] arguments, String locationId, ResultListener callback) {
        this.context = context;
        this.thingId = thingId;
        this.capability = capability;
        this.arguments = arguments;
        this.locationId = locationId;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... arrayOfString) {
        SmartThingsClient client = new SmartThingsClient(context);

        if(locationId != null && !locationId.isEmpty()) {
            client.setLocation(locationId);
        }
        else {
            EntryRepository locationRepo = new EntryRepository(this.context);
            List<DeviceKey> locations = locationRepo.loadEntries();

            // The lookup runs only when more than one location is stored. Otherwise, or when the
            // thing or its externalId is missing, the default location is used.
            if (locations.size() > 1) {
                ThingsHelper helper = new ThingsHelper(this.context);
                Thing thing = helper.findThingById(thingId);

                if (thing != null && thing.externalId != null)
                    client.setLocation(thing.externalId);
            }
        }

        return SmartThingsClient.sendCommand(this.thingId, this.capability, this.arguments);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Display a toast message with the response status code
        String toastMessage = CommandDispatcher.describeResult(result);

        // A 2xx result shows a toast only when verbose errors are on. Any other code always shows
        // a toast and is also logged as an error.
        if (AppSettings.getInstance(context).displayVerboseErrors || result < 200 || result >= 300)
            Toast.makeText(this.context, "Result: " + toastMessage, Toast.LENGTH_SHORT).show();
        if (result < 200 || result >= 300)
            Timber.tag("SmartThings Helper").e("Unexpected response code.\n%s", toastMessage);

        // Progress is hidden whether the command succeeded or failed, so the thing's widgets stop
        // showing progress after any reply.
        List<TextWidgetRecord> widgets = WidgetSubscriptions.WidgetHelper.getWidgetsForThing(this.context, thingId);
        for(TextWidgetRecord rec : widgets) {
            ThingWidget.setProgressVisibility(this.context, rec.widgetId, View.GONE);
        }

        if (callback != null) { // We have a callback and delegate action to perform
            try {
                // The listener gets the integer status code. Exceptions it throws are logged
                // without the exception object.
                this.callback.onResult(result);
            } catch (Exception ex) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in ThingSendCommandBW");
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

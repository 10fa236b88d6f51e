/*
 * Sets the alarm system status on a background thread, optionally at a given location. On the UI
 * thread it shows the returned status code in a toast when the code is not 2xx or verbose errors
 * are on.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.SmartThingsClient;

public class ThingOperationTask extends AsyncTask<String, Long, Integer> {
    Context context;

    public ThingOperationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... arrayOfString) {
        SmartThingsClient client = new SmartThingsClient(context);

        String alarmSystemStatus = arrayOfString[0];
        // Parameters are (status, locationId). A missing or empty location id leaves the client at
        // its default location.
        String locationId = arrayOfString.length > 1 ? arrayOfString[1] : null;

        if(locationId != null && !locationId.isEmpty()) {
            client.setLocation(locationId);
        }

        return SmartThingsClient.setAlarmSystemStatus(alarmSystemStatus);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        boolean displayVerboseErrors = AppSettings.getInstance(context).displayVerboseErrors;
        // For example, 204 shows nothing unless verbose errors are on, while 404 always shows a
        // toast.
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

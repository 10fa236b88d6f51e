/*
 * Reads the alarm status string from SmartThings on a background thread and passes it to the
 * listener on the UI thread. The optional DeviceKey picks the location. When the key is null or
 * lacks a network ID, fetchAlarmStatus runs without setLocation being called.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;

import timber.log.Timber;

public class GetShmTask extends AsyncTask<String, Long, String> {
    // variables
    Context context;
    private DeviceKey location;
    public ResultListener listener = null;

    public GetShmTask(Context serviceContext, ResultListener listener, DeviceKey location) {
        this.context = serviceContext;
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        Timber.tag("GetShmBW").d("Getting SHM Status from web...");

        // hasNetworkId is the only guard here, and the networkId it checks is the value handed to
        // setLocation.
        if(location != null && location.hasNetworkId()) {
            Timber.tag("GetShmBW").log(Log.DEBUG, "Location is specified");
            client.setLocation(location.networkId);
        } else {
            Timber.tag("GetShmBW").log(Log.DEBUG, "Location IS NOT specified");
        }

        return client.fetchAlarmStatus();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            // The string goes to the listener as returned; listener exceptions are caught and
            // logged.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("GetShmBW").e("Could not execute delegate in GetPhrasesBW");
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}

/*
 * Fetches the location modes from SmartThings off the UI thread and hands the ModeResult to the
 * listener on the UI thread. An optional DeviceKey selects the location; without a network ID, the
 * client's location is left as it is.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.ModeResult;

import timber.log.Timber;

public class GetModesTask extends AsyncTask<String, Long, ModeResult> {
    // variables
    Context context;
    private DeviceKey location;
    public ResultListener listener = null;

    public GetModesTask(Context serviceContext, ResultListener listener, DeviceKey location) {
        this.context = serviceContext;
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected ModeResult doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        Timber.tag("GetModesBW").d("Refreshing modes from web...");

        // hasNetworkId guards setLocation. A null key, or one without an ID, skips the call, and
        // fetchModes then runs with the new client's location untouched.
        if(location != null && location.hasNetworkId()) {
            Timber.tag("GetModesBW").log(Log.DEBUG, "Location is specified");
            client.setLocation(location.networkId);
        } else {
            Timber.tag("GetModesBW").log(Log.DEBUG, "Location IS NOT specified");
        }

        return client.fetchModes();
    }

    @Override
    protected void onPostExecute(ModeResult result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            // The result is passed on exactly as fetchModes returned it. Listener exceptions are
            // logged and swallowed.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("GetModesBW").e("Could not execute delegate in GetPhrasesBW");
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

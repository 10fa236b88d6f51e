/*
 * Completes account setup after authorization, running every step in order on one client. It
 * exchanges the code in params[0] for a token, looks up the endpoints, and picks a default
 * location when none is chosen. It then loads things, routines and modes for every saved location.
 * Only the things reach the listener; the return values of the routine and mode fetches are
 * discarded.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RefreshAccountTask extends AsyncTask<String, Long, List<Thing>> {
    // variables
    Context context = null;
    public ResultListener listener = null;

    public RefreshAccountTask(Context serviceContext, ResultListener listener) {
        this.context = serviceContext;
        this.listener = listener;
    }

    @Override
    protected List<Thing> doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        Timber.tag("SmartThings Helper").d("Getting access token...");
        // params[0] must hold the authorization code. Calling execute with no arguments throws
        // here, before any network call.
        client.exchangeCodeForToken(params[0]);

        // lookup endpoint
        Timber.tag("SmartThings Helper").d("Getting endpoint...");
        client.fetchEndpoints();

        // set the default location if it isn't set already
        AppSettings settings = AppSettings.getInstance(context);
        // An existing choice is kept. The selected entry is used only if it exists and has a
        // network ID; otherwise no default is set.
        if (!settings.hasSelectedLocationId()) {
            Timber.tag("SmartThings Helper").i("No default location is set. Setting default location now.");
            EntryRepository db = new EntryRepository(context);
            DeviceKey defaultLocation = db.getSelectedEntry();
            if(defaultLocation != null && defaultLocation.hasNetworkId()) {
                settings.setSelectedLocationId(defaultLocation.networkId);
            }
        }

        // The entries are read after the endpoint lookup and the default-location step.
        List<DeviceKey> deviceKeyList = new EntryRepository(context).loadEntries();
        List<Thing> allThings = new ArrayList<Thing>();

        Timber.tag("SmartThings Helper").i("Initializing each location...");
        for (DeviceKey location : deviceKeyList) {
            Timber.tag("SmartThings Helper").i("Getting Things, Phrases, and Modes for location: %s", location.name);
            // setLocation comes first, so that all three fetches below target this location.
            client.setLocation(location.networkId);
            allThings.addAll(client.fetchThings());
            client.fetchPhrases();
            client.fetchModes();
        }

        return allThings;
    }

    @Override
    protected void onPostExecute(List<Thing> result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in ConvertCodeToTokenBW");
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

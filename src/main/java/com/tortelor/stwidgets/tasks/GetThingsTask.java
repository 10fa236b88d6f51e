/*
 * Loads things through the client's cache-aware fetch on a background thread and gives the merged
 * list to the listener on the UI thread. A location with a non-empty network ID limits the load to
 * that location. Otherwise every saved entry is loaded in turn. forceRefresh is passed to each
 * fetchThingsAndCache call.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GetThingsTask extends AsyncTask<String, Long, List<Thing>> {
    // variables
    Context context;
    DeviceKey location;
    public ResultListener listener = null;
    /**
     * Defaults to true. Only the boolean constructor changes it, and that constructor sets no
     * location, so a non-forced load always covers all saved entries.
     */
    boolean forceRefresh = true;

    public GetThingsTask(Context serviceContext, ResultListener listener, DeviceKey location) {
        this.context = serviceContext;
        this.listener = listener;
        this.location = location;
    }

    public GetThingsTask(Context serviceContext, ResultListener listener) {
        this.context = serviceContext;
        this.listener = listener;
    }

    public GetThingsTask(Context serviceContext, ResultListener listener, boolean forceRefresh) {
        this.context = serviceContext;
        this.listener = listener;
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected List<Thing> doInBackground(String... params) {
        List<Thing> allThings = new ArrayList<Thing>();
        SmartThingsClient client = new SmartThingsClient(context);

        // This check runs before any fetch. A null context yields an empty list, and the listener
        // still receives it.
        if (context == null) {
            Timber.e("Context is null in GetThingsBW. Returning an empty list of things");
            return allThings;
        }

        if (location != null && location.networkId != null && !location.networkId.isEmpty()) {
            client.setLocation(location.networkId);
            allThings.addAll(client.fetchThingsAndCache(forceRefresh));
        } else {
            List<DeviceKey> deviceKeyList = new EntryRepository(context).loadEntries();

            Timber.tag("SmartThings Helper").d("Refreshing things from web...");
            // The shared client is pointed at each entry before its fetch, and the results are
            // appended in entry order.
            for (DeviceKey loc : deviceKeyList) {
                client.setLocation(loc.networkId);
                allThings.addAll(client.fetchThingsAndCache(forceRefresh));
            }
        }

        return allThings;
    }

    @Override
    protected void onPostExecute(List<Thing> result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            // Listener exceptions are caught and logged.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in GetThingsBW");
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

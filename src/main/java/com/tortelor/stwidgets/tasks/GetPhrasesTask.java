/*
 * Collects routines from SmartThings in the background and delivers them to the listener on the UI
 * thread. A location with a non-empty network ID limits the query to that location. Otherwise
 * every saved entry is queried in turn, and the lists are concatenated into one.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.DeviceKey;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GetPhrasesTask extends AsyncTask<String, Long, List<Routine>> {
    // variables
    Context context;
    private DeviceKey location;
    public ResultListener listener = null;

    public GetPhrasesTask(Context serviceContext, ResultListener listener, DeviceKey location) {
        this.context = serviceContext;
        this.listener = listener;
        this.location = location;
    }

    @Override
    protected List<Routine> doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);
        List<Routine> phraseList = new ArrayList<Routine>();

        Timber.tag("SmartThings Helper").d("Refreshing phrases from web...");

        // A null or empty networkId counts as no location, so the task falls back to all saved
        // entries.
        if(location != null && location.networkId != null && !location.networkId.isEmpty()) {
            client.setLocation(location.networkId);
            phraseList.addAll(client.fetchPhrases());
        } else {
            List<DeviceKey> deviceKeyList = new EntryRepository(context).loadEntries();

            // One client is reused for all entries. setLocation must come before each fetchPhrases
            // so each call targets the current entry. With no saved entries the result is an empty
            // list.
            for (DeviceKey loc : deviceKeyList) {
                client.setLocation(loc.networkId);
                phraseList.addAll(client.fetchPhrases());
            }
        }
        return phraseList;
    }

    @Override
    protected void onPostExecute(List<Routine> result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            // Exceptions from the listener are caught and logged.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in GetPhrasesBW");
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

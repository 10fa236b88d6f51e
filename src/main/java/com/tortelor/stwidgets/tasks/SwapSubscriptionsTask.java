/*
 * Moves subscriptions from the old registration id to the new one on a background thread. It
 * records the swap state first, then sends one swap per stored location, or one at the default
 * location when none are stored. The result is true only if every swap returned 2xx. On the UI
 * thread it shows a toast and passes the Boolean to the optional callback.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;

import java.util.List;

import timber.log.Timber;

/**
 * Moves the old registration id's subscriptions to the new one in the SmartApp once per stored
 * location and reports the overall success as a Boolean.
 */
public class SwapSubscriptionsTask extends AsyncTask<String, Long, Boolean> {
    Context context;
    private String newRegistrationId;
    private String oldRegistrationId;
    public ResultListener callback;

    public SwapSubscriptionsTask(Context context, String oldRegistrationId, String newRegistrationId) {
        this.context = context;
        this.oldRegistrationId = oldRegistrationId;
        this.newRegistrationId = newRegistrationId;
        this.callback = null;
    }

    @Override
    protected Boolean doInBackground(String... arrayOfString) {
        SmartThingsClient client = new SmartThingsClient(context);
        Timber.tag("SmartThings Helper").d("Swapping subscriptions in SmartApp...");
        SubscriptionManager mgr = new SubscriptionManager(context);
        // Recorded before any request, so the state is set even when every swap fails.
        mgr.setSwapState(true, oldRegistrationId);

        boolean response = true;
        EntryRepository locationRepo = new EntryRepository(context);
        List<DeviceKey> locations = locationRepo.loadEntries();

        if (locations.size() > 0) {
            for (DeviceKey location : locations) {
                // Each pass points the client at that location before the static swap call; one
                // failure does not stop the remaining locations.
                client.setLocation(location.networkId);
                int res = SmartThingsClient.swapSubscription(oldRegistrationId, newRegistrationId);

                // Any status outside 200 to 299 turns the result false, and nothing sets it back
                // to true.
                if (res < 200 || res >= 300)
                    response = false;
            }
        }
        else {
            // With no stored locations, a single swap runs at the client's default location.
            int res = SmartThingsClient.swapSubscription(oldRegistrationId, newRegistrationId);

            if (res < 200 || res >= 300)
                response = false;
        }

        return response;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (!result)
            Toast.makeText(this.context, "One or more subscription transfers failed!", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this.context, "Success!", Toast.LENGTH_SHORT).show();

        // The callback is public and starts as null, so it must be assigned before execute.
        // Exceptions it throws are logged without the exception object.
        if (callback != null) { // We have a callback and delegate action to perform
            try {
                this.callback.onResult(result);
            } catch (Exception ex) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in SwapSubscriptionsBW");
            }
        }
    }
}

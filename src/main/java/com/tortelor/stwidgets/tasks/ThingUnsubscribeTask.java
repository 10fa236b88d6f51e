package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.SubscriptionDatabase;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.Subscription;

import timber.log.Timber;

/**
 * Removes a subscription on the server and, on a 2xx result, from the local database. It always
 * shows a toast with the result code.
 */
public class ThingUnsubscribeTask extends AsyncTask<String, Long, Integer> {
    Context context;
    String subscriptionId;
    String attribute;
    String registrationId;
    public ResultListener callback = null;

    public ThingUnsubscribeTask(Context context, String subscriptionId, String attribute, String registrationId, ResultListener callback) {
        this.context = context;
        this.subscriptionId = subscriptionId;
        this.attribute = attribute;
        this.registrationId = registrationId;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... arrayOfString) {
        SmartThingsClient client = new SmartThingsClient(context);
        SubscriptionManager subMgr = new SubscriptionManager(context);
        // Looks up the locally stored subscription by its id. Its locationId only chooses the
        // client location; without a stored row the client keeps its default location.
        Subscription sub = subMgr.getSubscriptionById(subscriptionId);

        String location = (sub != null) ? sub.locationId : null;
        if(location != null && !location.isEmpty()) {
            client.setLocation(location);
        }

        // The request uses the attribute and registrationId passed to the constructor, not those
        // of the stored subscription.
        return SmartThingsClient.unsubscribe(subscriptionId, attribute, registrationId);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Display a toast message with the response status code
        String toastMessage = CommandDispatcher.describeResult(result);
        Toast.makeText(this.context, "Unsubscribe Result: " + toastMessage, Toast.LENGTH_SHORT).show();

        // The local row is deleted only on success, so a failed request keeps it.
        if (result >= 200 && result < 300)
        {
            // Remove subscription from local database
            SubscriptionDatabase subDb = new SubscriptionDatabase(this.context);
            subDb.open();
            subDb.removeSubscription(subscriptionId, registrationId);
            subDb.close();
        }

        // A 404 keeps the local row and shows the instructions for fixing the subscription.
        if(result == 404) {
            // Show instructions for fixing the subscription
            UiHelper.showNotification(this.context, context.getString(R.string.subscribe_error_instructions));
        }

        // The callback receives the subscription id, not the status code.
        if (callback != null) { // We have a callback and delegate action to perform
            try {
                this.callback.onResult(subscriptionId);
            } catch (Exception ex) {
                Timber.tag("SmartThings Helper").e("Could not execute delegate in ThingUnsubscribeBW");
            }
        }
    }
}

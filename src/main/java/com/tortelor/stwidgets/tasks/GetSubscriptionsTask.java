/*
 * Refreshes event subscriptions from SmartThings, stores them in the local SubscriptionManager
 * tables and reports the outcome. doInBackground fetches one location or every saved entry through
 * fetchForLocation, which syncs each location's local rows against the fresh list. onPostExecute
 * shows the count, then checks whether a subscription the caller was waiting on now has a real ID,
 * and finally calls the listener. The constructors differ only in which of listener, pending
 * subscription and location they set; the others stay null.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.CacheFileHelper;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GetSubscriptionsTask extends AsyncTask<String, Long, List<Subscription>> {
    // variables
    Context context;
    /**
     * When set, onPostExecute looks for a result with the same registrationId, attribute and
     * thingId to see whether the placeholder ID has been replaced.
     */
    private Subscription pendingSubscription = null;
    private DeviceKey location;
    public ResultListener listener = null;

    public GetSubscriptionsTask(Context serviceContext, Subscription pendingSubscription, DeviceKey location) {
        this.context = serviceContext;
        this.pendingSubscription = pendingSubscription;
        this.location = location;
    }

    public GetSubscriptionsTask(Context serviceContext, ResultListener listener, Subscription pendingSubscription, DeviceKey location) {
        this.context = serviceContext;
        this.listener = listener;
        this.pendingSubscription = pendingSubscription;
        this.location = location;
    }

    public GetSubscriptionsTask(Context serviceContext, ResultListener listener, DeviceKey location) {
        this.context = serviceContext;
        this.listener = listener;
        this.location = location;
    }

    public GetSubscriptionsTask(Context serviceContext, ResultListener listener) {
        this.context = serviceContext;
        this.listener = listener;
    }

    /**
     * The local rows are read before the network call, so that syncSubscriptions can compare the
     * old and new lists for this location.
     */
    private List<Subscription> fetchForLocation(SmartThingsClient client, DeviceKey l) {
        Timber.tag("GetSubscriptionsBW").log(Log.DEBUG, "Setting location to %s", l != null ? l.name : "NULL");
        client.setLocation(l.networkId);
        Timber.tag("GetSubscriptionsBW").d("Refreshing subscriptions from web...");

        SubscriptionManager db = new SubscriptionManager(context);

        List<Subscription> currentSubsList = db.getSubscriptionsForLocation(l);
        List<Subscription> freshSubsList = client.fetchSubscriptions();
        // A failed fetch leaves the local rows of this location as they are.
        if (freshSubsList == null) {
            // The empty list also keeps the failed location out of the combined result and out of
            // the toast count.
            return new ArrayList<Subscription>();
        }

        db.syncSubscriptions(currentSubsList, freshSubsList, l);
        return freshSubsList;
    }

    @Override
    protected List<Subscription> doInBackground(String... params) {
        // With no context nothing can be fetched, so an empty list is returned.
        if (context == null) {
            return new ArrayList<Subscription>();
        }

        SmartThingsClient client = new SmartThingsClient(context);
        List<Subscription> freshSubsList = new ArrayList<Subscription>();

        // A null or empty networkId means all saved entries are refreshed one after another on the
        // same client.
        if (location != null && location.networkId != null && !location.networkId.isEmpty()) {
            freshSubsList.addAll(fetchForLocation(client, location));
        } else {
            List<DeviceKey> deviceKeyList = new EntryRepository(context).loadEntries();

            for (DeviceKey loc : deviceKeyList) {
                freshSubsList.addAll(fetchForLocation(client, loc));
            }
        }

        return freshSubsList;
    }

    @Override
    protected void onPostExecute(List<Subscription> result) {
        super.onPostExecute(result);
        // The count covers only locations whose fetch succeeded; a failed location adds zero.
        Toast.makeText(context, "Subscriptions received: " + result.size(), Toast.LENGTH_SHORT).show();

        if(this.pendingSubscription != null) {
            Timber.tag("GetSubscriptionsBW").d("Checking to see if pending subscription was swapped");
            for (Subscription subscription : result) {
                // All three fields must match. Every matching entry in the list is examined, not
                // only the first.
                if (pendingSubscription.registrationId.contentEquals(subscription.registrationId) && pendingSubscription.attribute.contentEquals(subscription.attribute) && pendingSubscription.thingId.contentEquals(subscription.thingId)) {
                    // A subscriptionId of "pending" or "failed" means the swap has not happened
                    // yet, so notification 517 is shown instead of cleared.
                    if (subscription.subscriptionId.contentEquals("pending") || subscription.subscriptionId.contentEquals("failed")) {
                        UiHelper.showNotificationWithId(context, "Subscription ID is pending", 517);
                        Timber.tag("GetSubscriptionsBW").e("Subscription still has pending ID... wait a second!");
                    } else { // can safely remove the failed subscription warning
                        // Notifications 517 and 508 are both cancelled, and the
                        // isLastSubscriptionPending flag is reset, before the NEW_SUBSCRIPTION
                        // broadcast goes out.
                        UiHelper.cancelNotification(context, 517);
                        UiHelper.cancelNotification(context, 508);
                        CacheFileHelper.saveBoolean(context, "isLastSubscriptionPending", false);
                        Timber.tag("GetSubscriptionsBW").i("Successfully swapped out the pending subscription for a real one");

                        Intent intent = new Intent("com.tortelor.stwidgets.NEW_SUBSCRIPTION");
                        context.sendBroadcast(intent);
                    }
                }
            }
        }

        // delegate
        if (listener != null) {
            // The listener runs after the pending check, so it gets the list once the
            // notifications have been updated.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag("GetSubscriptionsBW").e(e, "Could not execute delegate in GetSubscriptionsBW");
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

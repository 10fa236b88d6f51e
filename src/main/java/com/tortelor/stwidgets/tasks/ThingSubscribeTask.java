/*
 * Makes sure a subscription exists for one attribute of a thing and records it locally. On a
 * background thread it resolves the location and reuses a matching stored subscription, or else
 * asks the server for a new one. On the UI thread it stores the row or updates its type. It starts
 * a follow-up lookup for a 'pending' id. When no subscription came back and auto-retry is on, it
 * starts the cached retry loop. The optional listener then receives the subscription or null.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.CacheFileHelper;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.SubscriptionDatabase;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;

import timber.log.Timber;

public class ThingSubscribeTask extends AsyncTask<String, Long, Subscription> {
    Context context;
    String thingId;
    String attribute;
    String registrationId;
    /**
     * Type bits for the subscription. A value of -1 leaves the subscription's own typeFlag
     * untouched in onPostExecute.
     */
    int flags = 1;
    ResultListener callback = null;
    DeviceKey location;
    /**
     * Set in doInBackground when a stored subscription is reused. onPostExecute then updates that
     * row's type instead of inserting a new row.
     */
    boolean stored = false;
    boolean autoRetry = true;

    public ThingSubscribeTask(Context context, String thingId, String attribute, String registrationId, int flags) {
        this.context = context;
        this.thingId = thingId;
        this.attribute = attribute;
        this.registrationId = registrationId;
        this.flags = flags;
    }

    public ThingSubscribeTask(Context context, String thingId, String attribute, String registrationId, int flags, ResultListener callback) {
        this.context = context;
        this.thingId = thingId;
        this.attribute = attribute;
        this.registrationId = registrationId;
        this.flags = flags;
        this.callback = callback;
    }

    /**
     * Both setters return this for chaining and must be called before execute, since
     * doInBackground reads these fields.
     */
    public ThingSubscribeTask setLocation(DeviceKey location) {
        this.location = location;
        return this;
    }

    public ThingSubscribeTask setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
        return this;
    }

    private DeviceKey resolveLocation() {
        DeviceKey location = null;
        // Falls back to the stored entry that matches the thing's externalId. When the thing or
        // its externalId is missing, this.location keeps its previous value and null is returned.
        if (this.location == null || this.location.networkId == null) {
            Timber.tag("ThingSubscribeBW").log(Log.DEBUG, "Setting the location based on the thingID: " + thingId);
            ThingsHelper helper = new ThingsHelper(this.context);
            Thing thing = helper.findThingById(thingId);
            if (thing != null && thing.externalId != null) {
                EntryRepository locationRepo = new EntryRepository(this.context);
                this.location = location = locationRepo.findEntryByNetworkId(thing.externalId);
            }
        }
        else {
            location = this.location;
            String name = this.location.name;
            if (name == null) name = "NULL";
            Timber.tag("ThingSubscribeBW").log(Log.DEBUG, String.format("Using Location ID to set subscription location to %s", name));
        }
        return location;
    }

    private void retryMissingSubscription() {
        UiHelper.showNotificationWithId(this.context, context.getString(R.string.subscribe_error_attempting_auto), 508);
        CacheFileHelper cache = new CacheFileHelper(this.context);

        // Three checks are seeded: the first runs now, and SubscriptionCheckCallback runs the next
        // two after 2 and 4 seconds before the final notification.
        Integer maxLoops = 3;
        cache.writeInteger("loopsForSubCheck", maxLoops);
        cache.writeBoolean("isLastSubscriptionPending", true);
        // A placeholder subscription with id "failed" describes what to search for in the
        // downloaded list.
        final Subscription tempSub = new Subscription("failed", thingId, attribute, registrationId, "");

        // Delegate control to GetSubscriptions and repeat the check from the callback
        final SubscriptionCheckCallback callback = new SubscriptionCheckCallback(this, cache, maxLoops, tempSub);

        Timber.tag("ThingSubscribeBW").log(Log.ERROR, "Subscription from ADD was MISSING. Attempting download of subscriptions from SmartThings and search for missing subscription.");
        GetSubscriptionsTask getSubsBW = new GetSubscriptionsTask(this.context, callback, tempSub, this.location);
        getSubsBW.execute();
    }

    @Override
    protected Subscription doInBackground(String... arrayOfString) {
        SubscriptionManager subMgr = new SubscriptionManager(context);
        // The return value is unused. The lines below read this.location, which resolveLocation
        // either keeps or fills from the lookup.
        resolveLocation();

        Subscription sub = subMgr.findSubscription(thingId, attribute, this.location);

        if (sub != null) {
            this.stored = true;
            // Caller bits are ORed with the stored ones: flags 1 and a stored typeFlag of 2 give
            // 3, while an initial -1 stays -1.
            flags |= sub.typeFlag;
        } else {
            // Create a subscription for the new thing
            SmartThingsClient client = new SmartThingsClient(context);
            if (location != null) client.setLocation(location.networkId);
            // The client points at the resolved location, if any, before the subscribe call. A
            // null result leads to the retry path.
            sub = SmartThingsClient.subscribe(thingId, attribute, registrationId);
        }
        return sub;
    }

    @Override
    protected void onPostExecute(Subscription sub) {
        super.onPostExecute(sub);

        if (sub != null) {
            if (flags != -1) sub.typeFlag = flags;

            // A 'pending' id starts a lookup of the server's subscriptions, and the row is still
            // stored below under that id.
            if (sub.subscriptionId.contentEquals("pending")) {
                Timber.tag("ThingSubscribeBW").e("Subscription ID from ADD was 'pending'");
                GetSubscriptionsTask getSubsBW = new GetSubscriptionsTask(this.context, sub, location);
                getSubsBW.execute();
            }

            SubscriptionDatabase subDb = new SubscriptionDatabase(this.context);
            subDb.open();
            if(stored) {
                subDb.setSubscriptionType(sub.subscriptionId, flags);
            }
            else {
                subDb.insertSubscription(sub);
                // A widget shown for this thing marks the subscription as used by a widget too.
                int count = subDb.getWidgetsForThing(sub.thingId).size();
                // For example, a typeFlag of 1 becomes 3 when any widget exists for the thing.
                if (count > 0) {
                    subDb.setSubscriptionType(sub.subscriptionId, sub.typeFlag | 2);
                }
            }
            subDb.close();
        }

        // A null result with autoRetry on starts the cached retry loop, and the listener is still
        // called with null right after.
        if(sub == null && this.autoRetry)
            retryMissingSubscription();

        if (callback != null) { // We have a callback and delegate action to perform
            try {
                this.callback.onResult(sub);
            } catch (Exception ex) {
                Timber.tag("ThingSubscribeBW").e("Could not execute delegate in ThingSubscribeBW");
            }
        }
    }
}

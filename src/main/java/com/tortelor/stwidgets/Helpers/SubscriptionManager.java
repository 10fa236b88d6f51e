/*
 * Coordinates subscription data between the subscriptions.json cache file, the local
 * SubscriptionDatabase and the device's current push registration id from GcmHelper. Downloaded
 * JSON is turned into Subscription objects by parseSubscriptionsJson, then either loaded wholesale
 * by loadFromCache or merged by syncSubscriptions, which keeps cached type flags, fixes locations,
 * deletes vanished rows and inserts new ones. Each method opens its own SubscriptionDatabase and
 * closes it before returning. The Context is kept in a static field, so every instance uses
 * whichever context was passed to the most recently constructed one.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.TextWidgetRecord;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class SubscriptionManager {
    /**
     * Static, so constructing any instance replaces the context used by all instances and by the
     * instance methods below.
     */
    private static Context context;

    public SubscriptionManager(Context contextArg) {
        context = contextArg;
    }

    /**
     * Turns a JSON array of subscription objects into one Subscription per registration id, all
     * tagged with the given locationId. For example
     * {"id":"s1","attributeName":"switch","deviceId":"d1","regIDs":["a","b"]} yields two
     * subscriptions, s1/a and s1/b.
     */
    public static List<Subscription> parseSubscriptionsJson(String subsString, String locationId) {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        // An empty string is reported and yields an empty list without attempting to parse.
        if ("".equals(subsString)) {
            Timber.tag("Subscriptions_Helper").e("JSON string to parse was empty");
            return subscriptions;
        }

        try {
            JSONArray jsonArray = new JSONArray(subsString);
            Timber.tag("Subscriptions_Helper").d(String.format("Subscriptions found: %d", jsonArray.length()));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String subId = jsonObject.getString("id");
                String attribute = jsonObject.getString("attributeName");
                String thingId = jsonObject.getString("deviceId");

                // An object without regIDs adds no subscription.
                if (jsonObject.has("regIDs")) {
                    JSONArray regIdArray = jsonObject.getJSONArray("regIDs");
                    for (int j = 0; j < regIdArray.length(); j++) {
                        String regKey = regIdArray.getString(j);

                        Subscription sub = new Subscription(subId, thingId, attribute, regKey, locationId);
                        subscriptions.add(sub);
                    }
                }
            }
        } catch (Exception e) {
            Timber.tag("Subscriptions_Helper").e(e, "exception");
        }
        return subscriptions;
    }

    public Subscription getSubscriptionById(String subscriptionId) {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        String currentRegId = GcmHelper.getRegistrationId(context);
        subscriptionDatabase.open();
        // The registration id used is the device's current one.
        Subscription result = subscriptionDatabase.getSubscription(subscriptionId, currentRegId);
        subscriptionDatabase.close();

        return result;
    }

    /**
     * Finds the current registration's subscription for a thing and attribute. With a location
     * that has a network id, only a subscription in that location is returned; without one, the
     * first match is returned, or null when nothing matches.
     */
    public Subscription findSubscription(String thingId, String attribute, DeviceKey location) {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        String currentRegId = GcmHelper.getRegistrationId(context);
        subscriptionDatabase.open();
        // If thingId or attribute is null, querySubscriptions drops the thing filter, so this
        // yields every subscription of the current registration.
        List<Subscription> subscriptions = subscriptionDatabase.getSubscriptionsForThing(currentRegId, thingId, attribute);
        subscriptionDatabase.close();

        if (location != null && location.networkId != null) {
            for (Subscription sub : subscriptions) {
                if (sub.locationId != null && sub.locationId.contentEquals(location.networkId)) {
                    return sub;
                }
            }
        } else if (subscriptions.size() > 0) {
            return subscriptions.get(0);
        }

        return null;
    }

    public List<Subscription> getSubscriptions() {
        return getSubscriptionsIncludingCache(true);
    }
    public List<Subscription> getSubscriptionsForLocation(DeviceKey location) {
        return readCachedSubscriptions(true, null, location != null ? location.networkId : null);
    }
    public List<Subscription> getSubscriptionsIncludingCache(boolean updateCache) {
        return readCachedSubscriptions(updateCache, null, null);
    }
    public List<Subscription> getSubscriptionsForRegId(boolean updateCache, String regId) {
        return readCachedSubscriptions(updateCache, regId, null);
    }
    /**
     * Reads subscriptions from the database filtered by any non-null regId and locationId. Returns
     * null rather than an empty list when the read throws, and closes the database in either case.
     */
    public List<Subscription> readCachedSubscriptions(boolean updateCache, String regId, String locationId) {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        try {
            subscriptionDatabase.open();
            return subscriptionDatabase.getSubscriptionsByRegIdAndLocation(regId, locationId);
        } catch (Exception ex) {
            Timber.tag("Subscriptions_Helper").e(ex, "Error reading from cache");
            return null;
        } finally {
            subscriptionDatabase.close();
        }
    }
    /**
     * Merges downloaded subscriptions into the cache. Pairs that match keep their cached type flag
     * and may get the default location; cached entries with no downloaded match are deleted, and
     * downloaded entries with no cached match are inserted.
     */
    public void syncSubscriptions(List<Subscription> cachedSubscriptions, List<Subscription> downloadedSubscriptions, DeviceKey defaultLocation) {
        // Working copies let matched entries be struck out without changing the lists being
        // iterated.
        List<Subscription> subsToRemove = new ArrayList<Subscription>(cachedSubscriptions);
        List<Subscription> subsToAdd = new ArrayList<Subscription>(downloadedSubscriptions);

        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        subscriptionDatabase.open();
        int originalCount = subscriptionDatabase.getAllSubscriptions().size();
        int downloadCount = downloadedSubscriptions.size();
        Timber.tag("Subscriptions_Helper").i("Original # subscriptions in DB: " + originalCount);

        for (Subscription downloaded : downloadedSubscriptions) {
            for (Subscription existing : cachedSubscriptions) {
                if (downloaded.matches(existing)) {
                    // Matched a subscription. Don't add/remove it, but do update the type_flag and location
                    subsToRemove.remove(existing);
                    subsToAdd.remove(downloaded);

                    if (downloaded.typeFlag != existing.typeFlag) {
                        // Keep the cached type flag for this subscription.
                        subscriptionDatabase.setSubscriptionType(downloaded.subscriptionId, existing.typeFlag);
                    }
                    // defaultLocation is dereferenced here, so it must be non-null whenever a
                    // matched pair needs its location set.
                    if (existing.locationId == null ||
                            existing.locationId.isEmpty() ||
                            (downloaded.locationId != null && !existing.locationId.contentEquals(downloaded.locationId))) {
                        // Assign the default location when the cached one is missing or differs from the downloaded one.
                        subscriptionDatabase.setSubscriptionLocation(downloaded.subscriptionId, defaultLocation.networkId);
                    }
                    // Stop at the first cached match so a downloaded subscription is paired with
                    // only one cached entry.
                    break;
                }
            }
        }

        Timber.tag("Subscriptions_Helper").i("Removing " + subsToRemove.size() + " subscriptions.");
        // Delete the subscriptions that were in cache but weren't in the downloaded one
        for (Subscription sub : subsToRemove) {
            subscriptionDatabase.removeSubscription(sub.subscriptionId, sub.registrationId);
        }

        Timber.tag("Subscriptions_Helper").i("Adding " + subsToAdd.size() + " subscriptions.");
        // Insert the subscriptions that were not in the cache
        for (Subscription sub : subsToAdd) {
            subscriptionDatabase.insertSubscription(sub);
            // The type written by insertSubscription is then overwritten with flag 3 when widgets
            // for the subscription's thing already exist.
            List<TextWidgetRecord> widgets = subscriptionDatabase.getWidgetsForThing(sub.thingId);
            if (widgets.size() > 0) {
                // A widget exists for this subscription's thing.
                subscriptionDatabase.setSubscriptionType(sub.subscriptionId, 3);
            }
        }

        // The before and after counts are only logged and do not affect the merge.
        int updatedCount = subscriptionDatabase.getAllSubscriptions().size();

        Timber.tag("Subscriptions_Helper").i("Updated # subscriptions in DB: " + updatedCount);
        Timber.tag("Subscriptions_Helper").i("Total # subscriptions in downloaded: " + downloadCount);

        subscriptionDatabase.close();
    }

    /**
     * Replaces the database's subscriptions with those parsed from the subscriptions.json cache
     * file, with an empty location id. Returns true once the insert has run even if some rows
     * failed to insert, and false with a log entry on a missing file or any other exception.
     */
    public boolean loadFromCache() {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader sdbReader = new BufferedReader(new InputStreamReader(context.openFileInput("subscriptions.json"), "UTF-8"), 8192);
            String line;
            while((line = sdbReader.readLine()) != null) {
                builder.append(line);
            }
            sdbReader.close();


            String subsString = builder.toString();
            // Lines are concatenated without separators, which leaves the JSON content intact.
            List<Subscription> subscriptions = parseSubscriptionsJson(subsString, "");

            subscriptionDatabase.open();
            // clearFirst wipes the existing subscriptions so the cache file's content becomes the
            // full set.
            subscriptionDatabase.insertSubscriptions(subscriptions, true);
            return true;
        } catch (NullPointerException npe) {
            Timber.tag("Subscriptions_Helper").e("Null pointer trying to load from cache.");
            return false;
        } catch (FileNotFoundException fnf) {
            Timber.tag("Subscriptions_Helper").e("Cache file for subscriptions was not found. Try authenticating and refreshing the subscriptions.");
            return false;
        }catch (Exception ex){
            Timber.tag("Subscriptions_Helper").e(ex, "Error reading from cache");
            return false;
        } finally {
            subscriptionDatabase.close();
        }
    }
    /* Assigns locationId to every subscription without a location ID; always returns false */
    public boolean assignLocationToUnlocated(String locationId) {
        SubscriptionDatabase subs = new SubscriptionDatabase(context);
        // Reads the subscriptions of every registration id through readCachedSubscriptions before
        // opening a separate database for the updates.
        List<Subscription> allSubscriptions = getSubscriptions();
        subs.open();
        for (Subscription subscription : allSubscriptions) {
            if (subscription.locationId == null || subscription.locationId.isEmpty()) {
                subs.setSubscriptionLocation(subscription.subscriptionId, locationId);
            }
        }
        subs.close();
        return false;
    }
    /**
     * True only when a current-registration subscription has thing id "location", the attribute
     * equal to locationName and the location id equal to locationId; names and ids compare
     * case-insensitively, the registration id exactly.
     */
    public Boolean isLocationSubscribed(String locationId, String locationName) {
        if (locationId == null || locationId.isEmpty()) {
            Timber.tag("Subscriptions_Helper").log(Log.WARN, "Location ID passed to getIsLocationSubscribed was null or empty.");
            return false;
        }
        List<Subscription> allSubscriptions = getSubscriptions();
        Boolean found = false;
        String currentRegId = GcmHelper.getRegistrationId(context);

        for (Subscription subscription : allSubscriptions) {
            if (subscription.thingId.toLowerCase().contentEquals("location") &&
                    subscription.attribute.toLowerCase().contentEquals(locationName.toLowerCase()) &&
                    subscription.registrationId.contentEquals(currentRegId) &&
                    subscription.locationId.toLowerCase().contentEquals(locationId.toLowerCase())) {
                found = true;
                break;
            }
        }

        return found;
    }
    /**
     * Uses the same matching rules as isLocationSubscribed but returns the matching subscription's
     * id, or an empty string when the input id is empty or nothing matches.
     */
    public String getLocationSubscriptionId(String locationId, String locationName) {
        String currentRegId = GcmHelper.getRegistrationId(context);

        if (locationId == null || locationId.isEmpty()) {
            Timber.tag("Subscriptions_Helper").log(Log.WARN, "Location ID passed to getLocationSubscriptionId was null or empty.");
            return "";
        }

        List<Subscription> allSubscriptions = getSubscriptions();
        for (Subscription subscription : allSubscriptions) {
            if (subscription.thingId.toLowerCase().contentEquals("location") &&
                    subscription.attribute.toLowerCase().contentEquals(locationName.toLowerCase()) &&
                    subscription.registrationId.contentEquals(currentRegId) &&
                    subscription.locationId.toLowerCase().contentEquals(locationId.toLowerCase())) {
                return subscription.subscriptionId;
            }
        }

        return "";
    }
    /**
     * Records whether the subscriptions of oldRegId are being moved to a new registration id.
     */
    public void setSwapState(boolean swapping, String oldRegId) {
        // apply stores the values in memory at once and writes them to disk in the background, so
        // a reader in this process sees the new state right away.
        SharedPreferences.Editor editor = context.getSharedPreferences("SUBSCRIPTION_STATE", Context.MODE_PRIVATE).edit();
        editor.putBoolean("swap_in_progress", swapping);
        editor.putString("swap_old_reg_id", oldRegId);
        editor.apply();
    }
    /**
     * Detects the cache file by opening and closing it; FileNotFoundException is an IOException,
     * so a missing file returns false.
     */
    public boolean hasCache() {
        try {
            context.openFileInput("subscriptions.json").close();
        } catch (IOException fnf) {
            return false;
        }

        return true;
    }
}

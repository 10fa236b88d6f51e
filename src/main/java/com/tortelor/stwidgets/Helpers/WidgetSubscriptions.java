/*
 * Keeps home-screen widgets and push-event subscriptions in step. WidgetHelper wraps
 * SubscriptionDatabase, opening and closing it around each single read or write of per-widget
 * records, which are keyed by widget ID and looked up by thing ID. updateWidgets pushes fresh
 * Thing data into every live widget bound to each thing, choosing the update routine by provider
 * class. subscribeThing starts a subscribe task when no matching subscription exists or the
 * existing one lacks the widget flag. unsubscribeWidgets deletes widget records, then either
 * unsubscribes remotely or clears the flag locally, unless another widget still uses the same
 * thing and attribute.
 */
package com.tortelor.stwidgets.Helpers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.ThingWidget;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.ThingSubscribeTask;
import com.tortelor.stwidgets.tasks.ThingUnsubscribeTask;
import com.tortelor.stwidgets.widgets.TextValueWidget;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WidgetSubscriptions {

    /**
     * Only ThingWidget instances are counted; TextValueWidget instances placed on the home screen
     * do not make this return true.
     */
    public static boolean hasWidgets(Context ctx) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

        int[] widgetThingIdArray = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, ThingWidget.class));

        if(widgetThingIdArray.length > 0) return true;

        return false;
    }



    public static class WidgetHelper {

        /**
         * Each helper opens its own database connection and closes it after one operation, so
         * callers never hold a connection between calls.
         */
        public static void deleteWidget(Context ctx, int widgetId) {
            SubscriptionDatabase db = new SubscriptionDatabase(ctx);
            db.open();
            db.removeWidget(widgetId);
            db.close();
        }

        public static List<TextWidgetRecord> getWidgetsForThing(Context ctx, String thingId) {
            SubscriptionDatabase db = new SubscriptionDatabase(ctx);
            db.open();

            List<TextWidgetRecord> list = db.getWidgetsForThing(thingId);
            db.close();

            return list;
        }

        /**
         * A record matches when its stored attribute equals the given one, or when it stored no
         * attribute and its thing's state attribute name equals it. For example, with attribute
         * "switch", a null-attribute record whose thing reports state attribute "switch" is
         * included, while a record storing "level" is not.
         */
        public static List<TextWidgetRecord> getWidgetsForThingAttribute(Context ctx, String thingId, String attribute) {
            List<TextWidgetRecord> widgetList = getWidgetsForThing(ctx, thingId);
            List<TextWidgetRecord> results = new ArrayList<>();

            for(TextWidgetRecord record : widgetList) {
                if (record.attribute != null && record.attribute.contentEquals(attribute)) {
                    results.add(record);
                } else if (record.attribute == null) {
                    // A new ThingsHelper and thing lookup are made for each null-attribute record,
                    // so cost grows with the number of such records.
                    ThingsHelper helper = new ThingsHelper(ctx);
                    Thing thing = helper.findThingById(record.thingId);

                    if (thing != null && thing.hasStateAttributeName() &&
                            thing.findStateAttributeName().contentEquals(attribute)) {
                        results.add(record);
                    }
                }
            }

            return results;
        }

        /**
         * Returns whatever the database lookup yields; unsubscribeWidgets treats a null result as
         * a widget with no saved record.
         */
        public static TextWidgetRecord getWidget(Context ctx, int widgetId) {
            SubscriptionDatabase db = new SubscriptionDatabase(ctx);
            db.open();
            TextWidgetRecord rec = db.getWidget(widgetId);
            db.close();

            return rec;
        }

        public static void saveWidgetPrefs(Context ctx, int widgetId, String label, String thingId, String command, String attribute, String flags) {
            Timber.tag("WidgetHelper").d("Saving Widget "+widgetId+" preferences: "+label+"/"+thingId+"/"+attribute);

            SubscriptionDatabase db = new SubscriptionDatabase(ctx);
            db.open();
            db.insertWidget(widgetId, label, thingId, command, attribute, flags);
            db.close();
        }

        /**
         * Stores parallel arrays of parameter types and values instead of the single attribute and
         * flags string used by saveWidgetPrefs.
         */
        public static void saveWidgetArrayPrefs(Context ctx, int widgetId, String label, String thingId, String command, String[] parameterTypes, String[] parameters) {
            Timber.tag("WidgetHelper").d("Saving Widget "+widgetId+" preferences: "+label+"/"+thingId);

            SubscriptionDatabase db = new SubscriptionDatabase(ctx);
            db.open();
            db.insertTypedWidget(widgetId, label, thingId, command, parameterTypes, parameters);
            db.close();
        }
    }

    public static void updateWidgets(Context ctx, List<Thing> things) {
        Timber.tag("Widgets").d("Starting widgets update");
        long currentTime = System.currentTimeMillis();

        for(Thing thing : things) {
            // Widget records are matched on the thing's deviceId, the same value stored as thingId
            // when widgets are saved.
            List<TextWidgetRecord> matchingRecords = WidgetHelper.getWidgetsForThing(ctx, thing.deviceId);

            for(TextWidgetRecord tw : matchingRecords) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

                // A null provider info means the widget ID is no longer bound; the record is
                // skipped, not deleted.
                AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(tw.widgetId);

                // Widget is no longer available
                if (widgetInfo == null) continue;

                // THING WIDGET
                if (widgetInfo.provider.getClassName().contentEquals(ThingWidget.class.getName())) {
                    // The two provider checks are independent; a record whose provider matches
                    // neither class is left unchanged.
                    ThingWidget.updateWidgetWithThing(ctx, appWidgetManager, tw.widgetId, thing);
                }

                // TEXT VALUE WIDGET
                if (widgetInfo.provider.getClassName().contentEquals(TextValueWidget.class.getName())) {
                    TextValueWidget.updateWidgetWithThing(ctx, appWidgetManager, tw.widgetId, thing);
                }

            }

        }

        long elapsed = System.currentTimeMillis() - currentTime;
        Timber.tag("Widgets").i("Updating widgets took "+elapsed+" milliseconds");
        System.out.println("Elapsed milliseconds: " + elapsed);
    }
    public static void subscribeThing(Context ctx, Thing thing, String attributeName) {
        // Look up the device key for the thing's external ID
        EntryRepository entryRepo = new EntryRepository(ctx);
        // The device key found from the thing's externalId is used both to locate an existing
        // subscription and as the location for a new subscribe task.
        DeviceKey dk = entryRepo.findEntryByNetworkId(thing.externalId);

        SubscriptionManager subsManager = new SubscriptionManager(ctx);

        Subscription sub = subsManager.findSubscription(thing.deviceId, attributeName, dk);

        String gcmRegId = GcmHelper.getRegistrationId(ctx);

        if(sub == null) {

            // With no registration ID no task is started; the user is shown a notification instead
            // of a subscription being attempted.
            if (gcmRegId.isEmpty()) {
                Timber.tag("Widgets").log(Log.ERROR, "FCM Registration ID is empty!", new Throwable("FCM Registration ID is empty!"));

                UiHelper.showNotification(ctx, "Push event registration ID is missing.");
            } else {
                Timber.tag("WidgetConfig").d("Already had a RegID, adding thing subscription");

                ThingSubscribeTask subTask = new ThingSubscribeTask(ctx, thing.deviceId, attributeName,
                        gcmRegId, 2);

                subTask.setLocation(dk);
                subTask.execute();
            }
        } else {
            // A subscription that already exists but lacks the widget flag is subscribed again
            // with type 2, the same bit unsubscribeWidgets later clears.
            if (!sub.hasWidgetFlag()) {
                ThingSubscribeTask subTask = new ThingSubscribeTask(ctx,
                        thing.deviceId,
                        attributeName,
                        gcmRegId,
                        2
                );

                subTask.setLocation(dk);
                subTask.execute();
            }
        }
    }


    /**
     * Remove the widget from the database and determine the appropriate subscription record to remove
     */
    public static void unsubscribeWidgets(final Context ctx, int[] widgetIds) {
        for(int i : widgetIds) {
            // Widget IDs without a saved record are skipped before any deletion or subscription
            // work.
            final TextWidgetRecord record = WidgetHelper.getWidget(ctx, i);

            if(record == null) continue;

            final String recordThingId = record.thingId;
            final String recordAttr = record.attribute;

            // The record is deleted before the sharing check below, so getWidgetsForThingAttribute
            // does not count the widget being removed.
            WidgetHelper.deleteWidget(ctx, i);

            // A record with no thing ID has no subscription to touch, so only its row is removed.
            if(recordThingId == null || recordThingId.contentEquals("")) continue;

            SubscriptionManager subMgr = new SubscriptionManager(ctx);

            Subscription sub = null;

            ThingsHelper thingsHelper = new ThingsHelper(ctx);
            Thing theThing = thingsHelper.findThingById(recordThingId);

            // Use the full attribute name that we got when we uploaded first subscription
            String fullAttributeName = recordAttr;

            // If the thing is no longer known, sub stays null and the stored attribute is used as
            // is, so at most the sharing check runs and no subscription is removed.
            if(theThing != null) {
                // Widgets saved without an attribute fall back to the thing's state attribute
                if(fullAttributeName == null || fullAttributeName.contentEquals("")) {
                    fullAttributeName = theThing.findStateAttributeName();
                }

                EntryRepository entryRepo = new EntryRepository(ctx);
                DeviceKey dk = entryRepo.findEntryByNetworkId(theThing.externalId);

                sub = subMgr.findSubscription(recordThingId, fullAttributeName, dk);
            }

            // With no attribute resolved, neither a remote unsubscribe nor a flag change is made.
            if(fullAttributeName != null) {
                // Check if other widgets use this thing/attribute
                List<TextWidgetRecord> otherWidgets = WidgetHelper.getWidgetsForThingAttribute(ctx, recordThingId, fullAttributeName);

                // Bypass subscription deletion if there are other widgets sharing the same thing/attribute
                if(otherWidgets.size() > 0) {
                    // The continue moves on to the next widget ID and leaves the shared
                    // subscription untouched.
                    Timber.tag("Widgets").log(Log.DEBUG,
                        "Bypassing subscription removal since we still have another widget using this " +
                                "thingID/attribute. Remaining Widgets: "+otherWidgets.size());

                    continue;
                }

                if(sub != null) {
                    // A subscription used only by widgets is removed remotely first; otherwise it
                    // also serves other uses, so only the widget bit is cleared locally.
                    if (sub.isWidgetFlagOnly()) {
                        // Copied into final locals so the success callback can delete the matching
                        // local row after the unsubscribe task reports success.
                        final String subscriptionId = sub.subscriptionId;
                        final String registrationId = sub.registrationId;

                        ResultListener successCallback = new ResultListener() {
                            @Override
                            public void onResult(final Object incomingResult) {
                                // Delete from the local database
                                SubscriptionDatabase db = new SubscriptionDatabase(ctx);
                                db.open();
                                db.removeSubscription(subscriptionId, registrationId);
                                db.close();
                            }
                        };

                        // PARAMS: subscriptionId, attribute, registrationId, cb
                        ThingUnsubscribeTask unsubTask = new ThingUnsubscribeTask(ctx,
                                sub.subscriptionId,
                                sub.attribute,
                                sub.registrationId,
                                successCallback
                        );

                        // The local database is updated on success (see above)
                        unsubTask.execute();
                    } else {
                        // Clear bit 2 from the subscription type now that the widget is deleted.
                        int newFlags = sub.typeFlag &= ~2;

                        // Only the local type flags change here; no request is sent for this case.
                        SubscriptionDatabase db = new SubscriptionDatabase(ctx);
                        db.open();
                        db.setSubscriptionType(sub.subscriptionId, newFlags);
                        db.close();
                    }
                }
            }
        }
    }
}

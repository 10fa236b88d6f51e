/*
 * Home-screen widget provider that shows one stored subscription per widget: its label, an icon
 * and an active or grey background taken from the matching thing, and a tap action that broadcasts
 * its command. The framework callbacks keep the background alarm and the stored subscriptions in
 * step with the widgets that are placed. updateWidgetWithThing is the shared drawing path; it
 * takes a thing the caller already has or looks it up by the subscription's thing id.
 */
package com.tortelor.stwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.Helpers.WidgetUpdateReceiver;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;

import timber.log.Timber;

public class ThingWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // -- unsubscribe the deleted widgets
        WidgetSubscriptions.unsubscribeWidgets(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this widget is placed; the background alarm is scheduled
        // only if the setting enables it.
        Timber.tag("WidgetConfig").log(Log.DEBUG, "Widget onEnabled: Checking to see if we need to start the AlarmManager background calls.");
        AppSettings settings = AppSettings.getInstance(context);
        if (settings.isBackgroundUpdatesEnabled()) {
            Timber.tag("WidgetConfig").log(Log.DEBUG, "Background Updates are ENABLED.");
            WidgetUpdateReceiver.scheduleAlarm(context);
        } else {
            Timber.tag("WidgetConfig").log(Log.DEBUG, "Background Updates are DISABLED.");
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Stop the AlarmManager since we have no more widgets to display.
        Timber.tag("WidgetConfig").log(Log.DEBUG, "Widget onDisabled: Stopping AlarmManager background calls.");
        WidgetUpdateReceiver.cancelAlarm(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Updates the widget, looking up its thing from the stored things.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateWidgetWithThing(context, appWidgetManager, appWidgetId, null);
    }

    /**
     * Partially updates only the progress layout's visibility, leaving the rest of the widget as
     * last drawn.
     */
    public static void setProgressVisibility(Context context, int appWidgetId, int visibility) {
        Timber.tag("WidgetConfig").log(Log.DEBUG, "Updating widget with ID: " + appWidgetId + " to visibility " + visibility);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.thing_widget);
        views.setViewVisibility(R.id.layout_progress, visibility);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Ignores invalid ids and ids that belong to another provider class; if the provider info
     * can't be found, the update still goes ahead. Without a stored subscription the widget shows
     * ERROR, with no thing and no tap action.
     */
    public static void updateWidgetWithThing(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Thing thing) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo != null) {
            if (!providerInfo.provider.getClassName().contentEquals(ThingWidget.class.getName())) {
                return;
            }
        }
        String thingId = "";
        String command = "";
        String label = "ERROR";
        String argTypes[] = new String[]{};
        String arguments[] = new String[]{};

        TextWidgetRecord subscription = WidgetSubscriptions.WidgetHelper.getWidget(context, appWidgetId);
        if (subscription != null) {
            thingId = subscription.thingId;
        }

        if (subscription != null) {
            command = subscription.command;
        }

        if (subscription != null) {
            label = subscription.label;
        }

        if (subscription != null) {
            argTypes = subscription.argTypes;
        }

        if (subscription != null) {
            arguments = subscription.arguments;
        }

        // add receiver to call when user clicks on the widget
        Intent intent = new Intent(context, ToggleThingReceiver.class);
        intent.setAction("this_is_some_made_up_junk");
        intent.putExtra("thingID", thingId);
        intent.putExtra("command", command);
        intent.putExtra("widgetID", appWidgetId);
        intent.putExtra("arg_types", argTypes);
        intent.putExtra("arguments", arguments);

        // Each widget gets its own data URI because PendingIntent matching ignores extras; without
        // it, all widgets would share one PendingIntent under request code 0, and
        // FLAG_UPDATE_CURRENT would give every widget the extras of the last one updated.
        Uri data = Uri.withAppendedPath(Uri.parse("sharptools://widget/id/"), String.valueOf(appWidgetId));
        intent.setData(data);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Timber.tag("WidgetConfig").d("Updating widget " + appWidgetId + ": " + label + "/" + thingId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.thing_widget);

        views.setTextViewText(R.id.appwidget_text, label);

        if (thing == null) {
            // attempt to find thing
            ThingsHelper thingsHelper = new ThingsHelper(context);
            thing = thingsHelper.findThingById(thingId);
        }

        // If no thing is found, the icon and background keep the layout's defaults.
        if (thing != null) {
            views.setImageViewResource(R.id.img_background, (thing.isActive()) ? R.drawable.ic_circle_colored : R.drawable.ic_circle_grey);
            views.setImageViewResource(R.id.img_icon, thing.getIconResource());
        }

        // only add the click handler if we have a thingID and a command
        if (thingId != null && !thingId.isEmpty() && command != null && !command.isEmpty()) {
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        }

        // A full update replaces the earlier views, so the progress layout returns to its layout
        // default.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}

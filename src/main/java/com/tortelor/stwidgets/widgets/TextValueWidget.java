/*
 * Draws home-screen widgets that show one attribute of one thing as text with its unit.
 * updateWidgetWithThing looks up the widget's stored record and decodes its display flags. It then
 * takes the thing it was given, or else loads the stored thing from the database, and pushes a
 * RemoteViews update. onUpdate refreshes each id from the database, and onDeleted removes the
 * subscriptions of deleted widgets.
 */
package com.tortelor.stwidgets.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import timber.log.Timber;

public class TextValueWidget extends AppWidgetProvider {

    /**
     * Refresh path without a live thing, so the value comes from the database and carries the
     * asterisk marker.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        updateWidgetWithThing(context, appWidgetManager, appWidgetId, null);
    }

    public static void updateWidgetWithThing(Context context, AppWidgetManager appWidgetManager,
                                             int appWidgetId, Thing thing) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { return; }

        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // Proceeds when the id has no provider info or belongs to this provider, so ids of other
        // widget types are skipped.
        if (info == null || info.provider.getClassName().contentEquals(TextValueWidget.class.getName())) {
            TextWidgetRecord widgetRecord = WidgetSubscriptions.WidgetHelper.getWidget(context, appWidgetId);

            if (widgetRecord == null) {
                Timber.tag("TextValueWidget").log(Log.ERROR, "No text value widget in database for Widget ID '%d' - you may have an orphaned text widget which needs to be recreated or the subscription recreated.",  appWidgetId );
                return;
            }

            // With empty options both the name and the unit stay visible, because only an explicit
            // false hides them.
            HashMap<String, Boolean> options = new HashMap<>();
            if (widgetRecord != null && widgetRecord.flags != null) {
                Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();
                // Example: flags {"isThingNameShown":true,"isUoMShown":false} decode to a map that
                // hides only the unit view.
                options = new Gson().fromJson(widgetRecord.flags, type);
            }
            Boolean isLocalThingSnapshot = false;

            if (thing == null) {
                // Read it from the database
                isLocalThingSnapshot = true;
                ThingsHelper helper = new ThingsHelper(context);
                // Looks the thing up by the record's thingId; if none is found, the widget is left
                // unchanged.
                thing = helper.findThingById(widgetRecord.thingId);
            }

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.text_value_widget);
            if (thing != null) {
                widget.setTextViewText(R.id.txt_thing_name, widgetRecord.label);
                String value = thing.getAttribute(widgetRecord.attribute);
                // A stored value such as 21.5 is shown as 21.5*, which marks it as a database
                // snapshot rather than a live thing.
                if (isLocalThingSnapshot && value != null) {
                    value = value + "*";
                }
                widget.setTextViewText(R.id.txt_value,value);
                String unit = thing.getAttributeUnit(widgetRecord.attribute);
                widget.setTextViewText(R.id.txt_uom, unit);

                // Boolean.FALSE.equals treats a missing key or a null value the same as true.
                widget.setViewVisibility(R.id.txt_thing_name, !Boolean.FALSE.equals(options.get("isThingNameShown")) ? View.VISIBLE : View.GONE);
                widget.setViewVisibility(R.id.txt_uom, !Boolean.FALSE.equals(options.get("isUoMShown")) ? View.VISIBLE : View.GONE);

                appWidgetManager.updateAppWidget(appWidgetId, widget);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Drops the subscriptions for every deleted id in one call.
        WidgetSubscriptions.unsubscribeWidgets(context, ids);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }
}

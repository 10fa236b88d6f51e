package com.tortelor.stwidgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.CommandDispatcher;

import timber.log.Timber;

/**
 * Receives a ThingWidget tap and runs the widget's command from the intent extras. The widget's
 * progress view shows until ThingSendCommandTask hides it again.
 */
public class ToggleThingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        int widgetId = extras.getInt("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
        Timber.tag("ToggleThingReceiver").d("Widget %d tapped", widgetId);

        ThingWidget.setProgressVisibility(context, widgetId, View.VISIBLE);
        // No task was started, so nothing else will hide the progress view.
        if (!CommandDispatcher.runFromBundle(context, WidgetKind.WIDGETS, extras)) {
            ThingWidget.setProgressVisibility(context, widgetId, View.GONE);
        }
    }
}

package com.tortelor.stwidgets.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.tortelor.stwidgets.AlarmEventActivity;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.ModeChangeActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.RoutineExecutedEventActivity;
import com.tortelor.stwidgets.Tasker.TaskerIntents;
import com.tortelor.stwidgets.ThingStateActivity;
import com.tortelor.stwidgets.ThingWidget;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.receivers.UpdateReceiver;
import com.tortelor.stwidgets.widgets.TextValueWidget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A Firebase messaging service that listens for our push messages,
 * updates the affected widgets and forwards the events to the Tasker plugin intents.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * A static object for the ThingState IFireEvents
     */
    protected static final Intent thingStateIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", ThingStateActivity.class.getName());
    /**
     * A static object for the ModeChangeActivity IFireEvents
     */
    protected static final Intent modeChangeIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", ModeChangeActivity.class.getName());
    /**
     * A static object for the RoutineExecutedEvent IFireEvents
     */
    protected static final Intent routineExecutedIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", RoutineExecutedEventActivity.class.getName());
    /**
     * A static object for the AlarmEvent IFireEvents
     */
    protected static final Intent alarmEventIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", AlarmEventActivity.class.getName());

    /**
     * Show a notification to let the user know them message was received.
     * @param message the notification text to display
     */
    private void showDebugNotification(String message) {
        // Without a notification manager the debug notification is skipped instead of failing the
        // message handling.
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager == null) {
            Timber.tag("GCMIntent").e("Could not retrieve notification manager for event debug notification");
            return;
        }

        // Create intent for a PendingIntent
        Intent launchIntent = new Intent(MyFirebaseMessagingService.this,MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, launchIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, UiHelper.createNotificationChannel(this));
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        mBuilder.setContentTitle("GCM Notification");

        // Big text notification object
        NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle();
        mStyle.bigText(message);
        mBuilder.setStyle(mStyle);
        mBuilder.setContentText(message);

        mBuilder.setContentIntent(pIntent);
        // The fixed id 1 makes each debug notification replace the previous one rather than stack
        // up.
        mNotificationManager.notify( 1, mBuilder.build());
    }

    /**
     * Applies one DEVICE attribute change to the stored Thing and redraws every widget subscribed
     * to it. A missing thingID, name or value makes this a no-op.
     */
    private void handleDeviceMessage(Bundle data) {
        if(null == data) return;

        String id = null;
        String name = null;
        String value = null;

        if(data.containsKey("thingID")) id = data.getString("thingID");
        if(data.containsKey("name")) name = data.getString("name");
        if(data.containsKey("value")) value = data.getString("value");
        // A missing key and a key holding null are treated alike: the message is dropped silently.
        if(id == null || name == null || value == null) return;

        ThingsHelper db = new ThingsHelper(this);
        Thing thing = db.findThingById(id);
        if(thing != null) {
            // The widgets below are drawn from this same Thing object, so the new value must be
            // set before the loop.
            thing.setAttribute(name, value);
            List<TextWidgetRecord> widgets = WidgetSubscriptions.WidgetHelper.getWidgetsForThing(this, id);

            for (TextWidgetRecord widgetRecord : widgets) {
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetRecord.widgetId);
                // A subscription can outlive its widget, and a removed widget id has no provider
                // info, so it is skipped.
                if (appWidgetInfo == null)
                    continue;
                // The provider class decides which renderer draws the widget. A widget from any
                // other provider is left unchanged.
                if (appWidgetInfo.provider.getClassName().contentEquals(ThingWidget.class.getName())) {
                    ThingWidget.updateWidgetWithThing(this, appWidgetManager, widgetRecord.widgetId, thing);
                }
                if (appWidgetInfo.provider.getClassName().contentEquals(TextValueWidget.class.getName())) {
                    TextValueWidget.updateWidgetWithThing(this, appWidgetManager, widgetRecord.widgetId, thing);
                }
            }
        }else{
            // An unknown thing id is only logged, and no widget is touched.
            Timber.tag("GCMIntent").w("Could not find a thing with the ID %s", id);
        }
    }

    /**
     * Broadcast the message to the tasker plugin intents
     * @param actionIntent the activity action to send the message to
     * @param extras the tasker event extras object
     */
    private void sendLocaleBroadcast(Intent actionIntent, Bundle extras) {
        // The intent passed in is one of the shared static fields, so the extras go on a copy of it:
        // a key of an earlier message must not reach a later one.
        actionIntent = new Intent(actionIntent);
        TaskerIntents.Extras.addRequestQuery(actionIntent);
        TaskerIntents.Extras.addBundle(actionIntent, extras);
        sendBroadcast(actionIntent);
    }

    /**
     * Called when a new message is received.
     * @param message the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String,String> data = message.getData();

        // Topic messages are only logged. Every other message, including one with a null sender,
        // goes through handleMessage.
        if (from != null && from.startsWith("/topics/")) {
            // message received from some topic.
            Timber.tag("GCMIntent").d("Received a message from a topic. This feature is not yet implemented.");
        } else {
            // Each data entry becomes a string extra. For example, {source=PING} becomes a Bundle
            // holding "source".
            handleMessage(toBundle(data));
            Timber.tag("GCMIntent").i("Received: %s", data != null ? data.toString() : "NULL");
        }

    }

    /**
     * Called with a refreshed FCM token.
     */
    @Override
    public void onNewToken(String s) {
        // The token is stored first, so the callback and the FCMID broadcast receivers see it.
        // Storing also moves the previous token to registration_id_old.
        super.onNewToken(s);
        Timber.tag("GCMIntent").d("Refreshed token: "+s);
        GcmHelper.storeRegistrationId(getApplicationContext(), s);

        new UpdateReceiver(this).registrationCallback.onResult(s);

        // Forward the message to a SharpTools app handler
        Timber.tag("GCMIntent").d("Forwarding FCM ID refresh to SharpTools app handler (Manage Push Events)");
        // The broadcast carries no extras, so receivers must read the token from the stored
        // preferences.
        Intent forward = new Intent("com.tortelor.stwidgets.FCMID");
        sendBroadcast(forward);
    }

    /**
     * Expects a non-null map.
     */
    public Bundle toBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for(Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Called when message is received. This method adapts a variety of
     * messages into a common Bundle format and routes them as appropriate.
     * The message types should either be DEVICE, LOCATION or PING.
     * @param data the message data as a Bundle
     */
    void handleMessage(Bundle data) {
        // DEBUG:
        // Show a notification when a message is received
        AppSettings settings = AppSettings.getInstance(getApplication());
        // The whole message is shown before routing, so it also appears for sources that are
        // dropped below.
        if(settings.debugMode){
            showDebugNotification("Received: " + data.toString());
        }

        String source;
        String name = "";
        // A message without a source is treated as DEVICE, so plain attribute updates still reach
        // the widgets.
        if (data.containsKey("source"))
            source = data.getString("source");
        else
            source = "DEVICE"; // A regular pass through message.

        if (data.containsKey("name"))
            name = data.getString("name");

        Intent event = null;

        // Source matching is case-sensitive. For example, "device" matches no branch and the
        // message is ignored.
        if (source.contentEquals("DEVICE")) {
            event = thingStateIntent;
            Timber.tag("GCMIntent").i("DEVICE GCM Message Received");
            // Widgets are updated before the plugin broadcast. The broadcast is sent with the full
            // bundle even when handleDeviceMessage returned early.
            handleDeviceMessage(data);
            sendLocaleBroadcast(event, data);

        } else if(source.contentEquals("LOCATION")) {
            // Names are compared case-insensitively, so "RoutineExecuted" and "routineexecuted"
            // both select the routine intent.
            if (name.toLowerCase().contentEquals("mode"))
                event = modeChangeIntent;
            else if (name.toLowerCase().contentEquals("routineExecuted".toLowerCase()))
                event = routineExecutedIntent;
            else if (name.toLowerCase().contentEquals("alarmSystemStatus".toLowerCase()))
                event = alarmEventIntent;
            Timber.tag("GCMIntent").i("LOCATION GCM Message Received");
            // Location events without a matching plugin intent are not forwarded
            if (event != null)
                sendLocaleBroadcast(event, data);

        } else if (source.contentEquals("PING")) {

            Timber.tag("GCMIntent").d("Forwarding PING broadcast to activity.");
            Intent pingIntent = new Intent("com.tortelor.stwidgets.PING");
            // PING forwards every message field as an extra. A source other than DEVICE, LOCATION
            // or PING falls through, and nothing is sent.
            pingIntent.putExtras(data);
            sendBroadcast(pingIntent);
        }
    }

}

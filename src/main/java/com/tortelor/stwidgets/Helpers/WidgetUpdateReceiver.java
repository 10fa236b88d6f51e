/*
 * Refreshes widgets in the background on a repeating AlarmManager schedule.
 * scheduleAlarmWithInterval registers a repeating RTC_WAKEUP broadcast to this receiver. Each
 * broadcast runs GetThingsTask and hands the fetched Things to WidgetSubscriptions.updateWidgets.
 * cancelAlarm stops the schedule by rebuilding a matching PendingIntent.
 */
package com.tortelor.stwidgets.Helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

public class WidgetUpdateReceiver extends BroadcastReceiver {
    /**
     * The system instantiates the receiver through this no-argument constructor.
     */
    public WidgetUpdateReceiver() {}
    
    public static void scheduleAlarm(Context context) {
    	// Uses the interval from AppSettings.getRefreshMinutes().
    	scheduleAlarmWithInterval(context, null);
    }
    
    public static void scheduleAlarmWithInterval(Context context, Integer minutes) {
    	AppSettings settings = AppSettings.getInstance(context);
    	Timber.tag("WidgetUpdateReceiver").log(Log.DEBUG, "Creating or updating AlarmManager background calls.");
    	if(null == minutes) 
    		minutes = settings.getRefreshMinutes();
    	// Example: 15 minutes becomes 900000 ms; the product fits an int only up to 35791 minutes.
    	int scheduledIntervalMillis = minutes * 60 * 1000; 
    	Timber.tag("WidgetUpdateReceiver").log(Log.DEBUG, "Setting update rate to "+minutes+" minutes");
    	AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent alarmIntent = new Intent(context, WidgetUpdateReceiver.class);
    	// FLAG_CANCEL_CURRENT drops any earlier PendingIntent, so rescheduling replaces the old
    	// alarm instead of adding another.
    	PendingIntent pending = PendingIntent.getBroadcast(context,0,alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    	// The first refresh fires one second from now, then repeats every interval.
    	manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000, scheduledIntervalMillis, pending);

    }
    
    public static void cancelAlarm(Context context) {
    	Timber.tag("WidgetUpdateReceiver").log(Log.DEBUG, "Stopping AlarmManager background update of Widgets");
    	AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, WidgetUpdateReceiver.class);
        // AlarmManager cancels any alarm whose intent matches this one by component and request
        // code 0, so a freshly built PendingIntent is enough.
        manager.cancel(PendingIntent.getBroadcast(context,
        		0,alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
    
    @Override 
    public void onReceive(final Context context, Intent intent) {    
		Timber.tag("WidgetUpdateReceiver").log(Log.DEBUG, "onReceive - Background Refresh of Widgets Started. Calling GetThingsBW.");
		// Fetch the Things and update the widgets with them
		new GetThingsTask(context, new ResultListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object object) {
				// GetThingsTask passes its result as an Object; it is cast back to the list of
				// Things here.
				List<Thing> things = (List<Thing>)object;
				WidgetSubscriptions.updateWidgets(context, things);
			}			
		}).execute();
    }
	
}

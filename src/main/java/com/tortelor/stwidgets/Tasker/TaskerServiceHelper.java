/*
 * Puts a running Service into the foreground with a low-importance notification while a Tasker
 * action runs. On API 26 and up it first registers the channel the notification is posted to.
 * Below that, no channel is created and the builder gets a null channel id, which those versions
 * do not use.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tortelor.stwidgets.R;

import timber.log.Timber;

public class TaskerServiceHelper {
    /**
     * Registering a channel id that already exists creates no second channel, so this can run on
     * every service start. Private lock-screen visibility hides the notification's content while
     * the device is locked.
     */
    private static String createNotificationChannel(Context c) {
        String channelId = "st_tasker_bg";
        String channelName = "Tasker Background Actions";
        NotificationChannel channel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Uses notification id 2. Marking it ongoing keeps the user from swiping it away while the
     * service stays in the foreground.
     */
    public static void startForegroundNotification(Service service) {
        Timber.tag("ServiceHelper").d( "Building notification");
        String NOTIFICATION_CHANNEL_ID = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(service);
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(service.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        builder.setContentText("Running Tasker action");
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        builder.setAutoCancel(true);
        builder.setOngoing(true);

        Notification notification = builder.build();


        Timber.tag("ServiceHelper").d( "Starting in foreground with notification");
        service.startForeground(2, notification);

    }
}

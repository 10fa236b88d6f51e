/*
 * Keeps the app running as a foreground service with a low-importance notification, started only
 * when the user's enable_foreground_service preference is on. Callers go through
 * ForegroundServiceStarter.startIfEnabled. Each start command then calls
 * startForegroundWithNotification, which on Android O and later first creates the notification
 * channel the notification needs. Binding is not supported, since onBind returns null.
 */
package com.tortelor.stwidgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.tortelor.stwidgets.R;

import timber.log.Timber;

public class ForegroundService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Creates or re-registers the low-importance channel st_foreground_service, hiding its content
   * on the lock screen, and returns its id for the builder. It is only called on Android O and
   * later, where NotificationChannel exists.
   */
  private static String ensureNotificationChannel(Context context) {
    String id = "st_foreground_service";
    String name = "Foreground Service";
    NotificationChannel notificationChannel = new NotificationChannel(
      id, name, NotificationManager.IMPORTANCE_LOW
    );
    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(
      Context.NOTIFICATION_SERVICE
    );
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(notificationChannel);
    }
    return id;
  }

  public static void startForegroundWithNotification(Service service) {
    Timber.tag("ForegroundService").d("Building Foreground Service notification");
    // Below O there are no channels, so a null id is passed and NotificationCompat ignores it.
    String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? ensureNotificationChannel(service) : null;
    Notification notification =
      new NotificationCompat.Builder(service, channelId)
        .setContentTitle(service.getString(R.string.app_name))
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setContentText("SharpTools Foreground Service")
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .build();
    Timber.tag("ForegroundService").d("Starting Foreground Service in foreground with notification");
    // 3 is the id of the notification shown while the service is in the foreground.
    service.startForeground(3, notification);
  }

  @Override
  public void onDestroy() {
    Timber.tag("ForegroundService").d("Foreground Service is stopping. (onDestroy)");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    Timber.tag("ForegroundService").d("Foreground Service has received a start command.");
    startForegroundWithNotification(this);
    // START_STICKY asks the system to recreate the service after it is killed. onStartCommand then
    // runs again with a null intent, which this method never reads.
    return START_STICKY;
  }

  public static class ForegroundServiceStarter {
    public static void startIfEnabled(Context context, String requestedBy) {
      boolean enableForegroundService = PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean("enable_foreground_service", false);
      if (enableForegroundService) {
        // On O and later this calls startForegroundService, which requires the service to call
        // startForeground soon; onStartCommand does so at once.
        ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class));
        Timber.tag(requestedBy).d("Foreground Service has been started on %s", requestedBy);
      } else {
        Timber.tag(requestedBy).v("Foreground Service is not enabled. Not starting on %s", requestedBy);
      }
    }
  }
}

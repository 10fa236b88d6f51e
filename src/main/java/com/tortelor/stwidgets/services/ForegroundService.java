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

import androidx.core.app.i_2;

import com.tortelor.stwidgets.R;

/**
 * Keeps the app running with a persistent low-importance notification. Nothing binds to it.
 */
public class ForegroundService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Notification channels only exist on API 26 and up; the caller checks the version. Creating a
   * channel with the same id again just reuses it.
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
    k.a.a_2.f("ForegroundService").a("Building Foreground Service notification");
    // Below API 26, the channel id is null.
    String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? ensureNotificationChannel(service) : null;
    Notification notification =
      new i_2.d_2(service, channelId)
        .k(service.getString(R.string.app_name))
        .v(R.drawable.ic_notification_icon)
        .j("SharpTools Foreground Service")
        .t(0)
        .f(true)
        .b();
    k.a.a_2.f("ForegroundService").a("Starting Foreground Service in foreground with notification");
    // Id 3 must not clash with the other notification ids in the app, such as 468 and 1 in
    // UpdateReceiver.
    service.startForeground(3, notification);
  }

  @Override
  public void onDestroy() {
    k.a.a_2.f("ForegroundService").a("Foreground Service is stopping. (onDestroy)");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    k.a.a_2.f("ForegroundService").a("Foreground Service has received a start command.");
    startForegroundWithNotification(this);
    // After being killed, the system may restart the service. Each start command calls
    // startForeground again.
    return START_STICKY;
  }

  public static class ForegroundServiceStarter {
    /**
     * The preference defaults to off. requestedBy is used only as the log tag and in the message.
     */
    public static void startIfEnabled(Context context, String requestedBy) {
      boolean enableForegroundService = PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean("enable_foreground_service", false);
      if (enableForegroundService) {
        b.g.e.a_2.j(context, new Intent(context, ForegroundService.class));
        k.a.a_2.f(requestedBy).a("Foreground Service has been started on %s", requestedBy);
      } else {
        k.a.a_2.f(requestedBy).n("Foreground Service is not enabled. Not starting on %s", requestedBy);
      }
    }
  }
}

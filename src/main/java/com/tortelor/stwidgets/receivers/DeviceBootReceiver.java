/*
 * On any broadcast it receives, starts the foreground service if the user preference enables it,
 * logging the request as "DeviceBoot".
 */
package com.tortelor.stwidgets.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortelor.stwidgets.services.ForegroundService;

public class DeviceBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ForegroundService.ForegroundServiceStarter.startIfEnabled(context, "DeviceBoot");
  }
}

/*
 * Runs each FIRE intent on the IntentService worker thread, as a service counterpart to
 * FireReceiver. TaskerServiceHelper first puts the service in the foreground, and
 * FireHelper.handleFire then always runs the chosen action.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import timber.log.Timber;

public class FireService extends IntentService {

    public FireService() {
        super("TaskerFireService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Timber.tag("TaskerFireService").d("Intent Service intent for FIRE received.");
        final Context context = getApplicationContext();
        TaskerServiceHelper.startForegroundNotification(this);
        FireHelper.handleFire(context, intent);
    }
}

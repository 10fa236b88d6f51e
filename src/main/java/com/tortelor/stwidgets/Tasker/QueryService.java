/*
 * Handles each QUERY intent on the IntentService worker thread, as a service counterpart to
 * QueryReceiver. It first calls TaskerServiceHelper.startForegroundNotification, then hands the
 * application context and the intent to a new TaskerQueryHandler through handle, which takes no
 * receiver, unlike the broadcast path.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import timber.log.Timber;

public class QueryService extends IntentService {

    public QueryService() {
        super("QueryService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Timber.tag("QueryService").d("Intent Service intent for QUERY received.");
        final Context context = getApplicationContext();
        TaskerServiceHelper.startForegroundNotification(this);
        final TaskerQueryHandler handler = new TaskerQueryHandler();
        handler.handle(context, intent);
    }
}

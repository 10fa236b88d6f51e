/*
 * Builds a new TaskerQueryHandler for each QUERY broadcast, so no handler instance is reused
 * between broadcasts. It passes the handler the context, the intent and this receiver itself.
 */
package com.tortelor.stwidgets.Tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Receives Tasker/Locale QUERY broadcasts and hands them to {@link TaskerQueryHandler}.
 */
public class QueryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag("QueryReceiver").d("Broadcast Receiver intent for QUERY received.");
        final TaskerQueryHandler handler = new TaskerQueryHandler();
        handler.handleIntent(context, intent, this);
    }
}

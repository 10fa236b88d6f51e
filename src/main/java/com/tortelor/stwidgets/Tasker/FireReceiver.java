/*
 * Handles FIRE_SETTING broadcasts. It reads the fire action first, and for the query codes 1, 2
 * and 3 checks that the broadcast is ordered so a result code can be set; then every intent is
 * handed to FireHelper to run.
 */
package com.tortelor.stwidgets.Tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;

import timber.log.Timber;

/**
 * Receives Tasker/Locale FIRE_SETTING broadcasts and hands them to {@link FireHelper}.
 */
public class FireReceiver extends BroadcastReceiver {
    /**
     * For an unordered broadcast this logs an error, sets result code 2 and posts a notification
     * pointing the user to a compatible app; the return value tells whether the broadcast was
     * ordered.
     */
    private boolean checkOrderedBroadcast(Context context) {
        String tag = "FireReceiver";
        if (isOrderedBroadcast()) {
            return true;
        }
        Timber.tag(tag).log(Log.ERROR, "Not ordered broadcast. Make sure you are using a Tasker compatible automation app or increase the timeout of your action.");
        this.setResultCode(2);

        UiHelper.showNotification(context, context.getString(R.string.use_tasker_compatible));
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag("FireReceiver").d("Broadcast Receiver intent for FIRE received.");
        final Integer requestCode = FireHelper.getFireAction(intent);
        if ((requestCode == 1) || (requestCode == 2) || (requestCode == 3)) {
            // Result code 3 is set only after the ordered check passes; code 0 toggles reach
            // FireHelper without any result code being set here.
            if (checkOrderedBroadcast(context)) this.setResultCode(3);
        }
        // Runs for every intent, including those whose ordered check failed.
        FireHelper.handleFireIntent(context, intent, true);
    }
}

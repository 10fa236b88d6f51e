package com.tortelor.stwidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.model.WidgetKind;

import timber.log.Timber;

/**
 * Receives the "Start trial" action of TrialManager's notification (action "start_trial", extra
 * "sku" = WidgetKind.value) and starts that trial as the dialog's Start trial button does. A kind
 * whose trial has already started is left as it is.
 */
public class TrialReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"start_trial".equals(intent.getAction())) {
            return;
        }
        String sku = intent.getStringExtra("sku");
        for (WidgetKind kind : WidgetKind.values()) {
            if (kind.value.equals(sku)) {
                AppSettings settings = AppSettings.getInstance(context);
                if (settings.isTrialStarted(kind)) {
                    Timber.tag("TrialReceiver").d("%s trial already started", kind.value);
                    return;
                }
                settings.setTrialStarted(kind);

                Toast.makeText(context, context.getString(R.string.trial_started), Toast.LENGTH_LONG).show();
                Timber.tag("TrialReceiver").d("%s trial started", kind.value);

                // Replaces the notification (id 8008) that offered the trial
                UiHelper.showTrialStartedNotification(context, kind);
                return;
            }
        }
        Timber.tag("TrialReceiver").w("Unknown sku: %s", sku);
    }
}

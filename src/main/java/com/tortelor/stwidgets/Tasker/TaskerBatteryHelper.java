/*
 * Helps get the app exempted from Android battery optimization so Tasker plugin work keeps
 * running, and checks whether the Tasker plugins were purchased. On API 23 and up, while the app
 * is still optimized, showBatteryOptimizationPrompt shows an explanatory dialog and
 * notifyBatteryOptimized posts a notification that opens BatteryOptimizationActivity. Both first
 * ask isBatteryOptimizationIgnored. The dialog's OK button calls requestBatteryExemption, which
 * opens the system screen that asks the user to exempt this package. The notification uses id 20,
 * the same id cancelBatteryOptimizationNotification removes, so the two values must stay equal.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.WidgetKind;

import timber.log.Timber;

public class TaskerBatteryHelper {

    /**
     * Removes the notification posted by notifyBatteryOptimized; the id 20 here must match the id
     * used there.
     */
    public static void cancelBatteryOptimizationNotification(Context context){

        UiHelper.cancelNotification(context, 20);
    }


    /**
     * Returns false when no PowerManager is available, so callers then treat the app as still
     * optimized. isIgnoringBatteryOptimizations needs API 23, which is why both callers check for
     * M before calling this.
     */
    static public boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } else
            return false;

    }

    /**
     * Tasker plugin features are unlocked only by a purchase of WidgetKind.TASKER_PLUGINS, as
     * recorded by AppSettings.
     */
    public static boolean hasTaskerPluginAccess(Context context){
        AppSettings settings = AppSettings.getInstance(context);
        return settings.isPurchased(WidgetKind.TASKER_PLUGINS);
    }

    public static void requestBatteryExemption(Context context) {
        requestBatteryExemptionForResult(context, -1);
    }

    /**
     * A requestCode of zero or more starts the screen for a result, which requires context to be
     * an Activity because of the cast. A negative code, as requestBatteryExemption passes, starts
     * it from any context with no result. The package URI names this app as the one to exempt.
     */
    public static void requestBatteryExemptionForResult(Context context, int requestCode) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();

        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));

        Timber.tag("TaskerHelper").i("Requesting exemption from battery optimization from the user.");
        if (requestCode>=0){
            ((Activity)context).startActivityForResult(intent, requestCode);
        }
        else {
            context.startActivity(intent);
        }
    }

    public static void showBatteryOptimizationPrompt(final Context context){

        //for 23 and higher, explain to the user how to exempt the app from battery optimization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isBatteryOptimizationIgnored(context)) {
            Timber.tag("TaskerHelper").e("We are running API %d (> M), and are not ignoring battery optimizations.", Build.VERSION.SDK_INT);

            // Two persisted values drive the prompt: a flag set by the "don't remind me" checkbox
            // and a count of how many times the dialog has been shown.
            final SharedPreferences prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            final boolean isShown = prefs.getBoolean("isBatteryPromptShown", false);
            final int numberOfTimesShown = prefs.getInt("numberOfTimesBatteryPromptShown", 0);

            Timber.tag("TaskerHelper").d("The battery prompt has been shown %d times and the request ignore status is %b", numberOfTimesShown, isShown);

            // Once the user has ticked "don't remind me", every later call returns here without
            // showing anything.
            if (isShown) {
                return;
            }


            final AlertDialog.Builder builder = new AlertDialog.Builder(context);


            builder.setMessage(context.getString(R.string.battery_optimization_explanation))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            requestBatteryExemption(context);
                        }
                    });

            // The opt-out checkbox appears only after three earlier showings. For example, the
            // first call reads 0 and stores 1 with no checkbox, while the fourth call reads 3 and
            // shows it. Unticking it again writes false, so the prompt returns.
            if (numberOfTimesShown >= 3){
                final View checkBoxView = View.inflate(context, R.layout.checkbox_padded, null);
                CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                checkBox.setText(R.string.dont_remind_me_again);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        Timber.d("Remind me: %b", isChecked);
                        prefs.edit().putBoolean("isBatteryPromptShown", isChecked).apply();
                    }
                });

                builder.setView(checkBoxView);

            }


            AlertDialog alert = builder.create();
            alert.show();

            // The count goes up as soon as the dialog is shown, whichever button the user later
            // presses or even if it is dismissed.
            prefs.edit().putInt("numberOfTimesBatteryPromptShown", numberOfTimesShown+1).apply();
        }

    }

    /**
     * Posts the notification only on API 23 and up and only while the app is still optimized;
     * otherwise it does nothing.
     */
    public static void notifyBatteryOptimized(Context context) {

        //show a notification to the user on how to proceed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isBatteryOptimizationIgnored(context)) {
            Timber.tag("TaskerHelper").d("Tilewise is being battery optimized. Showing notification on how to proceed.");
            String text = "Tap to configure battery optimization for Tasker";
            int id = 20;
            Intent notificationIntent = new Intent(context, BatteryOptimizationActivity.class);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, 0);
            UiHelper.showNotificationWithIntent(context, text, id, contentIntent);
        }
    }
}

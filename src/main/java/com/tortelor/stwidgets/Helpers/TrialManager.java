package com.tortelor.stwidgets.Helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.NavigationDrawerFragment;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.TrialReceiver;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.ResultListener;

import timber.log.Timber;

/**
 * Checks whether a WidgetKind is purchased or in a trial with credits left, and tells the user by
 * dialog or notification when it isn't. The last product checked is kept in a field that the
 * dialog listeners read when clicked, so one instance serves one product at a time.
 */
public class TrialManager {
    private Context context;
    private WidgetKind product;

    private String enableText = "";
    private String unlockText = "";
    private String exhaustedText = "";

    private PendingIntent activityIntent;
    private PendingIntent trialIntent;

    // If App code is the originator of the requested operation, then pass the callback to
    //  this object and have it called when the trial is started.
    private ResultListener callback = null;


    /**
     * Dialogs are built on this context. When checkAccess runs with showDialogs true, the context
     * must also implement ResultListener.
     */
    public TrialManager(Context ctx) {
        this.context = ctx;
    }


    // DIALOG METHODS

    /**
     * Ask the AppSettings to see if this product is purchased or if trial exists and has credits
     * remaining. Shows a dialog if access is denied.
     *
     * @param theProduct - The product which we are checking.
     * @param showDialogs - If true and no callback is given, the context is used as the callback.
     * @param cb - Called when the user clicks the 'Start Trial' button.
     * @return Returns true if the user has access
     */
    private boolean checkAccessDialog(WidgetKind theProduct, boolean showDialogs, final ResultListener cb) {
        this.product = theProduct;

        // If no callback is given and showDialogs is true, cast our context to
        // the ResultListener type for talking back to the App UI
        if(showDialogs && cb == null) {
            // Throws ClassCastException if the context does not implement ResultListener. The
            // callback outlives this call: a later call with showDialogs false and no cb keeps the
            // earlier one.
            this.callback = (ResultListener)this.context;
        }
        else if(cb != null) {
            // If it got here, then we have a specific callback to use.
            this.callback = cb;
        }

        // Must come after product is set, because loadStrings switches on it.
        loadStrings();

        AppSettings settings = AppSettings.getInstance(context);

        // If we have purchased the product, we have access. Exit now.
        if(settings.isPurchased(theProduct)) {
            return true;
        }

        // If a trial is started, but no credits remain, prompt to pay.
        if(settings.isTrialStarted(theProduct)) {
            // A started trial with credits left falls through to the final return true.
            if(!settings.hasTrialRemaining(theProduct)) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(exhaustedText);
                dialogBuilder.setPositiveButton(R.string.purchase, purchaseListener);

                Timber.tag("TrialManager").d("Showing IAP message (trial exhausted)");

                dialogBuilder.create().show();

                return false;
            }
        }
        else {
            // No trial has started yet, so the dialog offers both purchase and trial.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(unlockText);
            dialogBuilder.setPositiveButton(R.string.purchase, purchaseListener);
            dialogBuilder.setNegativeButton(R.string.start_trial, trialListener);

            Timber.tag("TrialManager").d("Showing IAP/Trial message");

            dialogBuilder.create().show();

            return false;
        }

        // Otherwise, we passed the above tests, so it's fine by us.
        return true;
    }


    // LISTENERS

    // The user clicked the purchase button in the IAP/Trial dialog;
    // send them to the product purchase screen (based on navDrawerSelected)
    private final DialogInterface.OnClickListener purchaseListener =
            new DialogInterface.OnClickListener() {
                // product is read at click time, so it is whatever the latest check on this
                // instance set.
                public void onClick(DialogInterface dialog, int id) {
                    Context dContext = ((Dialog)dialog).getContext();

                    Intent i = new Intent(dContext, MainActivity.class);
                    // Every kind other than WIDGETS opens the Tasker drawer item.
                    int navDrawerSelected = product.equals(WidgetKind.WIDGETS) ?
                            NavigationDrawerFragment.DrawerItem.Widgets.index
                            : NavigationDrawerFragment.DrawerItem.Tasker.index;

                    // Go to the proper activity and disable nav drawer
                    i.putExtra("selected_navigation_drawer_position", navDrawerSelected);
                    i.putExtra("disableNavigationDrawer", true);
                    dContext.startActivity(i);
                }
            };

    // The user clicked the 'Start Trial' button - start a trial on the
    //  selected product.
    private final DialogInterface.OnClickListener trialListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Context dContext = ((Dialog)dialog).getContext();

                    AppSettings aSettings = AppSettings.getInstance(dContext);
                    // The trial is recorded before the callback runs, so the callback already sees
                    // a started trial.
                    aSettings.setTrialStarted(product);

                    Toast.makeText(dContext, dContext.getString(R.string.trial_started), Toast.LENGTH_LONG).show();
                    Timber.tag("TrialManager").d("%s trial started", product.value);

                    UiHelper.showTrialStartedNotification(dContext, product);

                    // Null when showDialogs was false and no cb was ever given.
                    if(callback != null) {
                        callback.onResult(null);
                    }
                }
            };


    // NOTIFICATION METHODS

    private String createChannel(final Context context) {
        // Stays null below API 26, where NotificationCompat does not use a channel id.
        String notificationChannelId = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For API 26+ create notification channel
            notificationChannelId = "st_trial_notifications";
            NotificationChannel channel;

            CharSequence name = "Trial Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Runs on every notification. Re-creating a channel with an existing id does not reset
            // an importance the user has changed.
            channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.createNotificationChannel(channel);
        }

        return notificationChannelId;
    }

    // Build the activity and trial intents
    private void buildIntents() {
        Intent i = new Intent(context, MainActivity.class);

        // Widgets go to the Widgets drawer item, everything else to Tasker.
        int navDrawerSelected = product.equals(WidgetKind.WIDGETS) ?
                NavigationDrawerFragment.DrawerItem.Widgets.index
                : NavigationDrawerFragment.DrawerItem.Tasker.index;

        // Goto the correct activity and disable the nav drawer
        i.putExtra("selected_navigation_drawer_position", navDrawerSelected);
        i.putExtra("disableNavigationDrawer", true);

        // Set the action string to the SKU so each product gets its own PendingIntent
        i.setAction(product.value);

        // PendingIntents match on the intent's action, not its extras. The per-product action
        // gives each product its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        this.activityIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i2 = new Intent(context, TrialReceiver.class);
        i2.putExtra("sku", product.value);
        i2.setAction("start_trial");

        // The action is fixed here, so all products share this one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras, so the sku from the most recent build is the
        // one sent.
        this.trialIntent = PendingIntent.getBroadcast(context, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Kinds other than the two handled leave the texts unchanged, which is empty on a fresh
     * instance.
     */
    private void loadStrings() {
        switch(this.product) {
            case WIDGETS:
                this.enableText = context.getString(R.string.enable_widgets);
                this.unlockText = context.getString(R.string.unlock_widgets_short);
                this.exhaustedText = context.getString(R.string.widgets_trial_exhausted);
                break;

            case TASKER_PLUGINS:
                this.enableText = context.getString(R.string.enable_tasker_plugins);
                this.unlockText = context.getString(R.string.unlock_tasker_short);
                this.exhaustedText = context.getString(R.string.tasker_trial_exhausted);
                break;

            default:
                break;
        }
    }

    /**
     * Show a formatted notification if a product is not unlocked - prompting the user
     * to start a trial or purchase the product. Returns true if access is allowed.
     *
     * @param product The SKU to check status on.
     * @return Returns true if access is allowed, otherwise false, showing a notification to start the trial or purchase
     *  in the process.
     *
     */
    public boolean notifyIfLocked(WidgetKind product) {
        // Both buildIntents and loadStrings read this.product, so it must be set first. They run
        // even when the product turns out to be purchased.
        this.product = product;
        AppSettings settings = AppSettings.getInstance(context);

        buildIntents();
        loadStrings();

        // If the product is purchased, always return true
        if(settings.isPurchased(product)) {
            return true;
        }

        // If no trial is started, prompt to start trial/purchase
        if(!settings.isTrialStarted(product)) {
            // Each branch posts under the same notification id, so a new notice replaces any
            // earlier one from this class, including the reset notice.
            String channel = createChannel(context);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setContentTitle(this.enableText);
            builder.setContentText(this.unlockText);
            builder.setTicker(this.unlockText);
            builder.setContentIntent(this.activityIntent);

            builder.addAction(
                    R.drawable.ic_action_action_payment,
                    context.getString(R.string.purchase),
                    this.activityIntent
            );

            // The trial action sends a broadcast to TrialReceiver rather than opening the app.
            builder.addAction(R.drawable.ic_action_action_alarm,
                    context.getString(R.string.start_trial),
                    this.trialIntent
            );

            Timber.tag("TrialManager").d("Showing IAP/Trial notification");

            // Build it and fire it up!
            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(mgr != null) mgr.notify(8008, builder.build());

            return false;
        } else {
            // A started trial with credits left falls through to return true.
            if(!settings.hasTrialRemaining(product)) {
                String channel = createChannel(context);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.ic_notification_icon);
                builder.setContentTitle(this.enableText);
                builder.setContentText(this.exhaustedText);
                builder.setTicker(this.exhaustedText);
                builder.setContentIntent(this.activityIntent);

                Timber.tag("TrialManager").d("Showing IAP notification (trial exhausted)");

                // Build it and fire it up!
                NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(mgr != null) mgr.notify(8008, builder.build());

                return false;
            }
        }

        return true;
    }

    /**
     * Check access to the product, showing a dialog if access is denied.
     *
     * @param cb Called when the user starts a trial from the dialog.
     * @return Returns true if the user has access.
     */
    public boolean checkAccessWithCallback(WidgetKind product, ResultListener cb) {
        return checkAccessDialog(product, true, cb);
    }

    /**
     * Check access to the product, showing a dialog if access is denied.
     * @param prodSet - The product set (just widgets or plugins) to test.
     * @param showDialogs - If true, the context is used as the callback for a started trial.
     * @return Returns true if the user has not exhausted trial credits or has made the purchase.
     */
    public boolean checkAccess(WidgetKind prodSet, boolean showDialogs) {
        // With showDialogs false, a dialog still appears on denial. The flag only decides whether
        // the context becomes the callback.
        return checkAccessDialog(prodSet, showDialogs, null);
    }



    /**
     * Resets the trial status of widgets and Tasker plugins.
     */
    public void resetTrial() {
        // SHOW A NOTIFICATION SAYING THE TRIAL WAS RESET
        AppSettings settings = AppSettings.getInstance(context);

        // Reset both widgets and plugins
        settings.resetTrialStatus(WidgetKind.WIDGETS);
        // Both kinds are reset, whichever product this instance last checked.
        settings.resetTrialStatus(WidgetKind.TASKER_PLUGINS);

        Timber.tag("TrialManager").d("Reset trial status");

        // Notify the user that we reset the trial
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reset is already saved at this point. Only the notice is skipped when no manager is
        // available.
        if(mgr == null) return;

        String channel = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For API 26+ create notification channel
            channel = "st_trial_reset";
            CharSequence mName = "Important Trial Info";
            // A separate high-importance channel, so this notice is not limited by the trial
            // channel's default importance.
            NotificationChannel notificationChannel = new NotificationChannel(channel, mName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(new long[0]);
            mgr.createNotificationChannel(notificationChannel);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setContentTitle("Widget App Trial");
        builder.setContentText("Trial status has been reset");
        builder.setTicker("Trial status has been reset");
        builder.setSmallIcon(R.drawable.ic_action_action_alarm);
        builder.setAutoCancel(true);

        // Priority only matters below API 26; from API 26 on, the channel importance decides.
        if(Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Same id as the trial notifications, so it replaces any that is showing.
        mgr.notify(8008, builder.build());
    }
}
